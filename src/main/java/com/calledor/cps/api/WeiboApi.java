/*
 * Exposes Weibo sharing to JavaScript through methods marked @ApiJsInterface, which read
 * parameters from an ApiContext and answer through setReturn. One IWBAPI instance is kept in a
 * static field and built lazily by initWeiboSdk, so every caller of getWeiboSdk shares the same
 * registered SDK. share asks getMediaMessage for a media object. For type "webpage" that method
 * loads a 200x200 center-cropped thumbnail asynchronously, packs it as JPEG into a WebpageObject
 * and returns it through a FinishListener. share then adds a text object and sends the message
 * from the current activity.
 */
package com.calledor.cps.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.react.bridge.ReactContext;
import com.sina.weibo.sdk.api.MediaObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WeiboApi {
    /**
     * initWeiboSdk runs on every access, but only the first call creates and registers the
     * instance; later calls return the cached one.
     */
    public static IWBAPI getWeiboSdk(Context context) {
        initWeiboSdk(context);
        return ms_weiboapi;
    }

    public WeiboApi(ReactContext context) {
        m_context = context;
    }
    private ReactContext m_context;

    @ApiJsInterface
    public void isInstall(final ApiContext context) {
        // Replies with code 0 whether or not the app is installed; the install check result is
        // carried in the boolean return value.
        final boolean ret = getWeiboSdk(m_context).isWBAppInstalled();
        if (ret)
            context.setReturn(0, "", true);
        else
            context.setReturn(0, "", false);
    }

    @ApiJsInterface
    public void share(final ApiContext context) throws Exception {
        // The message is built inside the callback because the media object only arrives once the
        // thumbnail load finishes. A nonzero code from getMediaMessage is passed straight back to
        // the caller, and nothing is shared in that case.
        getMediaMessage(context, (code, message, mediaObject) -> {
            if (code != 0) {
                context.setReturn(code, message);
                return;
            }
            WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();

            final TextObject textObject = new TextObject();
            String appUrl = context.getStringParameter("url");
            textObject.text = context.getStringParameter("text");
            // The url is added after a space, so text "hi" and url "u" give "hi u". An empty or
            // missing url leaves the text unchanged.
            if (appUrl != null && !appUrl.isEmpty())
                textObject.text += " " + appUrl;
            weiboMultiMessage.textObject = textObject;

            weiboMultiMessage.mediaObject = mediaObject;

            // The share is started from whichever activity the React context reports as current
            // when this callback runs.
            getWeiboSdk(m_context).shareMessage(m_context.getCurrentActivity(), weiboMultiMessage, false);
        });
    }

    private void getBitmap(String image, FinishListener<Bitmap> listener) {
        // Requests the image scaled to 200 by 200 with center crop and forwards the code, message
        // and bitmap unchanged.
        Image.getBitmapFromUrlAsync(m_context, image, "", 200, 200, Image.SCALE_CENTERCROP, (code, message, bitmap) -> {
            listener.onFinish(code, message, bitmap);
        });
    }
    // Weibo Config
    private  static IWBAPI ms_weiboapi;

    /** 初始化并注册微博 SDK，只执行一次 */
    public static void initWeiboSdk(Context context) {
        if (ms_weiboapi == null) {
            // Comma-separated permission scopes, handed to AuthInfo together with the app key from
            // Constant and the redirect page.
            String scope = "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";
            AuthInfo authInfo = new AuthInfo(context,
                    Constant.SDK_WEIBO_APPID, "https://api.weibo.com/oauth2/default.html", scope);

            ms_weiboapi = WBAPIFactory.createWBAPI(context);
            ms_weiboapi.registerApp(context, authInfo);
        }
    }
    // 微博分享

    private void getMediaWebpageMessage(final ApiContext context, final FinishListener<MediaObject> listener) {

        final String title = context.getStringParameter("title");
        if (title.equals("")) {
            listener.onFinish(1, "缺少title参数", null);
            Logger.Companion.e("WeiboApi_getMediaWebpageMessage 缺少title参数");
            return;
        }

        final String url = context.getStringParameter("url");
        if (url.equals("")) {
            listener.onFinish(1, "缺少url参数", null);
            Logger.Companion.e("WeiboApi_getMediaWebpageMessage 缺少url参数");
            return;
        }

        // A missing title or url stops the flow before any image is loaded and reports code 1. The
        // code from the thumbnail load is ignored: a null bitmap only leaves thumbData unset, and
        // the webpage object is still returned with code 0.
        getBitmap(context.getStringParameter("thumb"), (code, message, bitmap) -> {
            final WebpageObject webpageObject = new WebpageObject();
            // 唯一标识
            webpageObject.identify = UUID.randomUUID().toString();
            // Webview标题
            webpageObject.title = title;
            // 缩略图
            if (bitmap != null) {
                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    // JPEG at quality 85 keeps the thumbnail small. A failure while compressing is
                    // only printed, which leaves thumbData empty while the share goes on.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    webpageObject.thumbData = baos.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            webpageObject.actionUrl = url;
            listener.onFinish(0, "", webpageObject);
        });

    }

    private void getMediaMessage(ApiContext context, FinishListener<MediaObject> listener) {

        String type = context.getStringParameter("type");
        // Only "webpage" is handled. Any other value reports code 1 with the rejected type in the
        // message.
        if (type.equals("webpage")) {
            getMediaWebpageMessage(context, listener);
        } else {
            listener.onFinish(1, "不合法的type参数: " + type, null);
            Logger.Companion.e(("WeiboApi_getMediaMessage： 不合法的type参数: " + type));
            return;
        }
    }
}
