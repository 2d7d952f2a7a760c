/*
 * Connects JavaScript calls to the WeChat OpenSDK through one static IWXAPI handle. Each
 * @ApiJsInterface method checks that WeChat is installed, reads and validates parameters from its
 * ApiContext, builds an SDK request and sends it. Some calls reply at once. The others park their
 * ApiContext in a static slot, and onResp later routes each response by type to a handler that
 * answers that slot and resets it to null. Sharing first builds a WXMediaMessage, sometimes
 * asynchronously, through getMediaMessage. A large image is written to a temporary MediaStore file
 * whose Uri is kept in s_pendingShareImageUri and removed when the share response arrives.
 * initWxSdk must have run, directly or through the constructor, before any method that
 * dereferences m_iwxapi.
 */
package com.calledor.cps.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.meldara.base.common.utils.DeviceTypeUtilKt;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.Image;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinApi {
    /**
     * Created once by initWxSdk and shared by every instance and by the static response handlers;
     * it stays null until then.
     */
    private static IWXAPI m_iwxapi;

    /**
     * Each slot holds the ApiContext waiting for one kind of asynchronous response, and its
     * handler answers it once and then resets it to null. A newer call of the same kind overwrites
     * an unanswered context, and that overwritten context gets no reply from these handlers.
     */
    private static ApiContext m_lastAuthBridge = null;
    /**
     * Written by share, openWeb and openMiniProgram, and read and cleared by the send-message,
     * open-web and launch-mini-program handlers, so whichever of those calls stored its context
     * last is the one answered.
     */
    private static ApiContext m_lastShareBridge = null;
    private static ApiContext m_lastPayBridge = null;
    private static ApiContext m_lastTransferBridge = null;
    /**
     * Set by miniProgramPay and answered only by a launch-mini-program response whose extMsg
     * carries type payment.
     */
    private static ApiContext m_miniProgramPay = null;

    /**
     * Creates and registers the handle only on the first call. Later calls keep that first handle
     * and appId, whatever context they pass.
     */
    public static void initWxSdk(Context context) {

        if(null == m_iwxapi) {
            String appId = Constant.SDK_WEIXIN_APPID;
            m_iwxapi = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
            m_iwxapi.registerApp(appId);
        }
    }

    /**
     * Returns null until initWxSdk has run.
     */
    public static IWXAPI getWxSdk() {
        return m_iwxapi;
    }

    /**
     * Used to find the Activity for the loading dialog, to reach the ContentResolver and to load
     * bitmaps. The code handles it either as a ReactContext or as an Activity.
     */
    private Context m_context;
    public WeixinApi(Context context) {
        m_context = context;
        initWxSdk(context);
    }

    @ApiJsInterface
    public void isInstall(ApiContext bridge) {
        // Replies synchronously with code 0 and the installed flag, so JavaScript gets false
        // rather than an exception when WeChat is missing.
        bridge.setReturn(0, "", WeixinApi.isInstall());
    }

    /**
     * Returns false instead of throwing when the handle was never created.
     */
    public static boolean isInstall() {
        if (null == m_iwxapi) return false;
        return m_iwxapi.isWXAppInstalled();
    }

    @ApiJsInterface
    public void openApp(ApiContext bridge) throws Exception {
        // Dereferences m_iwxapi directly, so the handle must already exist. A missing app is
        // thrown out of the method rather than returned as a code.
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("WeixinApi_openApp 微信未安装");
            throw new Exception("微信未安装");
        }
        m_iwxapi.openWXApp();
        // Replies at once with code 0, and no response handler takes part.
        bridge.setReturn(0, "");
    }

    @ApiJsInterface
    public void auth(ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("WeixinApi_auth 微信未安装");
            throw new Exception("微信未安装");
        }
        String scope = bridge.getStringParameter("scope");
        // An empty scope falls back to snsapi_userinfo.
        if(scope.equals("")) {
            scope = "snsapi_userinfo";
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        // Fixed state value, which onAuthResp passes back to JavaScript unchanged as resp.state.
        req.state = "wechat";

        // Stored before sendReq so the context is already in place when the response comes back. A
        // second auth call made before that response replaces it.
        m_lastAuthBridge = bridge;
        m_iwxapi.sendReq(req);
    }

    @ApiJsInterface
    public void share(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("WeixinApi_share 微信未安装");
            Log.i("WeixinShareImg", "分享终止: 微信未安装");
            throw new Exception("微信未安装");
        }

        String sceneName = bridge.getStringParameter("scene");
        Log.i("WeixinShareImg", "[分享开始] scene:" + sceneName + ", type:" + bridge.getStringParameter("type"));
        // The scene must be friend or timeline. Anything else, including an empty value, throws
        // before any message is built.
        if (sceneName.equals("")) {
            throw new Exception("缺少scene参数");
        }
        final int scene;
        if (sceneName.equals("friend")) {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else if (sceneName.equals("timeline")) {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            throw new Exception("不合法的scene参数" + sceneName);
        }

        // The transaction id is the time in milliseconds, taken before the message build, which
        // may be slow.
        final String transation = String.valueOf(System.currentTimeMillis());
        // The builder may finish later, inside an image-download callback, so the request is built
        // and sent from the listener.
        this.getMediaMessage(bridge, new FinishListener<WXMediaMessage>() {
            @Override
            public void onFinish(int code, String msg, WXMediaMessage data) {
                // A build failure answers the bridge directly with the builder's code and message.
                // No request is sent, and m_lastShareBridge is not touched.
                if (code != 0) {
                    bridge.setReturn(code, msg);
                    Logger.Companion.e("WeixinApi_share 执行异常： code:" + code + " msg:" + msg);
                    Log.i("WeixinShareImg", "[分享失败] 消息构建失败: code:" + code + " msg:" + msg);
                    return;
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.scene = scene;
                req.transaction = transation;
                req.message = data;

                // Stored only once a request is really about to be sent, so onSendMessageResp
                // answers this call.
                m_lastShareBridge = bridge;
                // The boolean result is only logged. When it is false, the bridge stays stored and
                // waits for a response.
                boolean sendResult = m_iwxapi.sendReq(req);
                Log.i("WeixinShareImg", "[已调起微信] transaction:" + transation + ", sendReq返回:" + sendResult);
            }
        });
    }

    @ApiJsInterface
    public void pay(ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("WeixinApi_pay 微信未安装");
            throw new Exception("微信未安装");
        }
        // All seven fields are copied verbatim from JavaScript without checks, so empty values
        // reach the SDK as they are.
        PayReq payRequest = new PayReq();
        payRequest.appId = bridge.getStringParameter("appId");
        payRequest.partnerId = bridge.getStringParameter("partnerId");
        payRequest.prepayId = bridge.getStringParameter("prepayId");
        payRequest.packageValue = bridge.getStringParameter("packageValue");
        payRequest.nonceStr = bridge.getStringParameter("nonceStr");
        payRequest.timeStamp = bridge.getStringParameter("timeStamp");
        payRequest.sign = bridge.getStringParameter("sign");

        // onPayResp answers this context with WeChat's own errCode and errStr for every outcome.
        m_lastPayBridge = bridge;
        m_iwxapi.sendReq(payRequest);
    }

    @ApiJsInterface
    public void openWeb(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("WeixinApi_openWeb 微信未安装");
            throw new Exception("微信未安装");
        }
        // A missing url answers code 10001 rather than throwing.
        String url = bridge.getStringParameter("url");
        if (url.equals("")) {
            bridge.setReturn(10001, "缺少url参数");
            Logger.Companion.e("WeixinApi_openWeb 缺少url参数：");
            return;
        }
        OpenWebview.Req req = new OpenWebview.Req();
        req.url = url;

        // Stored in the shared share slot although the bridge is answered with code 0 two lines
        // below. onOpenWebResp reads the same slot when its response arrives.
        m_lastShareBridge = bridge;
        m_iwxapi.sendReq(req);
        bridge.setReturn(0, "跳转成功");
    }

    @ApiJsInterface
    public void openMiniProgram(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("WeixinApi_openMiniProgram 微信未安装");
            throw new Exception("微信未安装");
        }
        String userName = bridge.getStringParameter("userName");
        // userName and pagePath are both required, and each missing one answers code 1 without
        // sending anything.
        if (userName.equals("")) {
            bridge.setReturn(1, "缺少userName参数");
            Logger.Companion.e("WeixinApi_openMiniProgram 缺少userName参数：");
            return;
        }
        String pagePath = bridge.getStringParameter("pagePath");
        if (pagePath.equals("")) {
            bridge.setReturn(1, "缺少pagePath参数");
            Logger.Companion.e("WeixinApi_openMiniProgram 缺少pagePath参数：");
            return;
        }
        int type = 0;
        // Only 1 and 2 pass through unchanged, and every other integer becomes 0. For example,
        // type 5 sends miniprogramType 0.
        switch (bridge.getParameter("type").asInt()) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            default:
                type = 0;
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = pagePath;////拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = type;// 可选打开 开发版，体验版和正式版

        // The bridge is stored after sendReq. onOpenMiniProgramResp answers it through
        // m_lastShareBridge unless the returned extMsg has type payment.
        m_iwxapi.sendReq(req);
        m_lastShareBridge = bridge;
    }

    @ApiJsInterface
    public void miniProgramPay(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("WeixinApi_miniProgramPay 微信未安装");
            throw new Exception("微信未安装");
        }
        String userName = bridge.getStringParameter("userName");
        if (userName.equals("")) {
            bridge.setReturn(1, "缺少userName参数");
            Logger.Companion.e("WeixinApi_miniProgramPay 缺少userName参数：");
            return;
        }
        String path = bridge.getStringParameter("path");
        if (path.equals("")) {
            // The parameter read is path, but the error text names pagePath.
            bridge.setReturn(1, "缺少pagePath参数");
            Logger.Companion.e("WeixinApi_miniProgramPay 缺少pagePath参数：");
            return;
        }
        int type = 0;
        switch (bridge.getParameter("type").asInt()) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            default:
                type = 0;
        }
        // Optional value; an empty or missing value is sent as an empty extData string.
        String data = bridge.getStringParameter("data");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = path;////拉起小程序页面的可带参路径，不填默认拉起小程序首页
        if (!TextUtils.isEmpty(data)) {
            req.extData = data;//填入业务自定义参数
        } else {
            req.extData = "";
        }
        req.miniprogramType = type;// 可选打开 开发版，体验版和正式版
        m_iwxapi.sendReq(req);
        // onOpenMiniProgramResp answers this context only when the mini program's extMsg reports
        // type payment. Other launch responses go to m_lastShareBridge.
        m_miniProgramPay = bridge;
    }

    /**
     * 发起微信转账请求
     */
    @ApiJsInterface
    public void transferMoney(final ApiContext bridge) throws Exception {
        // 检查微信是否安装
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("WeixinApi_transferMoney 微信未安装");
            throw new Exception("微信未安装");
        }

        // 获取并验证mchId参数
        String mchId = bridge.getStringParameter("mchId");
        // mchId, appId and package are all required, and each missing one answers code 1001 before
        // the version check.
        if (mchId.equals("")) {
            bridge.setReturn(1001, "缺少mchId参数");
            Logger.Companion.e("WeixinApi_transferMoney 缺少mchId参数");
            return;
        }

        // 获取并验证appId参数
        String appId = bridge.getStringParameter("appId");
        if (appId.equals("")) {
            bridge.setReturn(1001, "缺少appId参数");
            Logger.Companion.e("WeixinApi_transferMoney 缺少appId参数");
            return;
        }

        // 获取并验证package参数
        String packageValue = bridge.getStringParameter("package");
        if (packageValue.equals("")) {
            bridge.setReturn(1001, "缺少package参数");
            Logger.Companion.e("WeixinApi_transferMoney 缺少package参数");
            return;
        }

        // 检查微信SDK版本是否支持
        int wxSdkVersion = m_iwxapi.getWXAppSupportAPI();
        // getWXAppSupportAPI gives the API level of the installed WeChat. Below 671100211 the call
        // answers 1002, and nothing is sent.
        if (wxSdkVersion < 671100211) {
            bridge.setReturn(1002, "微信版本过低，请升级微信至8.0.45以上版本");
            Logger.Companion.e("WeixinApi_transferMoney 微信版本过低，wxSdkVersion=" + wxSdkVersion);
            return;
        }

        // 将参数进行URL编码
        try {
            // Each value is URL-encoded so characters such as & or = cannot split the query. For
            // example, a package value of a=b becomes a%3Db in the query.
            String encodedMchId = URLEncoder.encode(mchId, "UTF-8");
            String encodedAppId = URLEncoder.encode(appId, "UTF-8");
            String encodedPackage = URLEncoder.encode(packageValue, "UTF-8");

            // 拼接query字符串
            String query = "mchId=" + encodedMchId +
                    "&appId=" + encodedAppId +
                    "&package=" + encodedPackage;

            // 创建请求对象
            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            // businessType selects the business view opened by WeChat. Its response arrives as
            // WXOpenBusinessView.Resp and is handled by onOpenBusinessViewResp.
            req.businessType = "requestMerchantTransfer";
            req.query = query;

            // 保存请求上下文并发送请求
            m_lastTransferBridge = bridge;
            // The context is stored just before this send, so a failed encoding never leaves a
            // stale transfer context behind.
            m_iwxapi.sendReq(req);

        } catch (UnsupportedEncodingException e) {
            // Encoding failures answer code 1003, and no request is sent.
            bridge.setReturn(1003, "参数编码异常");
            Logger.Companion.e("WeixinApi_transferMoney 参数编码异常：" + e.getMessage());
        }
    }

    /**
     * Loads a bitmap asynchronously through Image with centre-crop scaling. Callers pass 0 for a
     * bound that was missing or not a number.
     */
    private void getBitmap(String url, int maxWidth, int maxHeight, FinishListener<Bitmap> finishListener) {
        Image.getBitmapFromUrlAsync(m_context, url, "", maxWidth, maxHeight, Image.SCALE_CENTERCROP, finishListener);
    }

    /**
     * 解析当前分享调用所在的 Activity (用于挂载"菊花"loading)。
     * m_context 为 ReactContext 时取其 getCurrentActivity(), 为 Activity 时直接返回;
     * 拿不到则返回 null, 调用方需做空判断。
     */
    private Activity currentShareActivity() {
        if (m_context instanceof ReactContext) {
            return ((ReactContext) m_context).getCurrentActivity();
        }
        if (m_context instanceof Activity) {
            return (Activity) m_context;
        }
        return null;
    }

    /** 分享loading对话框, 同时只展示一个 */
    private static ProgressDialog s_shareLoadingDialog = null;

    /**
     * 显示分享loading(菊花)。
     *  - 不可取消, 避免用户反复点击或离开;
     *  - 任何显示异常都吞掉, 不影响分享;
     *  - activity 为 null 或正在结束时静默跳过。
     *
     * @param activity  宿主 Activity, 可为 null
     * @param message   loading 文案
     */
    private static void showShareLoading(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            Log.i("WeixinShareImg", "[菊花] 无可用Activity, 跳过显示");
            return;
        }
        // 重复调用保护: 先关掉旧的, 始终只展示一个
        dismissShareLoading("重复显示前清理");
        try {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(message);
            dialog.setCancelable(false);          // 分享途中禁用返回键取消
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Stored only after show succeeds, so dismissShareLoading never tries to close a
            // dialog that failed to appear.
            s_shareLoadingDialog = dialog;
            Log.i("WeixinShareImg", "[菊花] 显示: " + message);
        } catch (Throwable t) {
            Log.i("WeixinShareImg", "[菊花] 显示异常(不影响分享): " + t);
            s_shareLoadingDialog = null;
        }
    }

    /**
     * 关闭分享loading(菊花), 幂等可重入; 任何异常吞掉, 不影响分享。
     */
    private static void dismissShareLoading(String reason) {
        // The dialog is static, so a dialog opened for one share is closed by whichever share
        // reaches this method next.
        if (s_shareLoadingDialog == null) {
            return;
        }
        try {
            s_shareLoadingDialog.dismiss();
            Log.i("WeixinShareImg", "[菊花] 关闭(" + reason + ")");
        } catch (Throwable t) {
            // 关闭失败无影响, 仅置空引用
        }
        // Cleared even when dismiss throws, so a broken dialog is never dismissed twice.
        s_shareLoadingDialog = null;
    }

    /**
     * 1024 * 1024 = 1,048,576 bytes. Only data strictly larger than this goes to the file path.
     */
    private static final int SHARE_IMAGE_FILE_THRESHOLD_BYTES = 1024 * 1024;
    /** 单边像素超过该值时走 imagePath */
    private static final int SHARE_IMAGE_FILE_THRESHOLD_SIDE = 4096;
    /** 鸿蒙 (HOS) 纯设备收紧上限：超过直接中断分享 */
    private static final int SHARE_IMAGE_HARMONY_LIMIT_BYTES = 100 * 1024;
    /** 分享临时文件名前缀(便于识别/清理) */
    private static final String WX_SHARE_TMP_PREFIX = "wx_share_tmp_";
    /**
     * 分享落盘临时文件 Uri：每次写盘前先按前缀清理历史残留，分享回调(成功/失败/取消)时删除。
     */
    private static volatile Uri s_pendingShareImageUri = null;

    /**
     * 判定分享图片走 imageData 直传还是 imagePath 落盘文件。
     * 数据超 1MB 或任一边超 4096px 时走 imagePath, 否则原样 imageData。
     * 鸿蒙(HOS)纯设备不经此判定: 由调用方在超 100KB 时中断分享, 否则走 imageData。
     *
     * @param dataLength 分享图片数据字节数
     * @param width      分享图宽(px), 探测失败传<=0
     * @param height     分享图高(px), 探测失败传<=0
     */
    private boolean shouldUseImagePath(int dataLength, int width, int height) {
        // For example, a 1,200,000-byte image at 3000x2000 exceeds 1,048,576 bytes and uses the
        // file. A 500,000-byte image at 5000x100 also uses the file because 5000 > 4096. A
        // 900,000-byte image whose size could not be read (-1x-1) stays inline.
        boolean overMax = dataLength > SHARE_IMAGE_FILE_THRESHOLD_BYTES;
        boolean overSide = width > SHARE_IMAGE_FILE_THRESHOLD_SIDE || height > SHARE_IMAGE_FILE_THRESHOLD_SIDE;
        Log.i("WeixinShareImg", "[路径决策] 数据:" + dataLength + "B(" + (dataLength / 1024) + "KB), 尺寸:" + width + "x" + height + " => "
                + ((overMax || overSide) ? ("走本地文件imagePath" + (overMax ? "(超1MB)" : "") + (overSide ? "(单边超" + SHARE_IMAGE_FILE_THRESHOLD_SIDE + ")" : ""))
                : "原样imageData(未超阈值, 不落盘)"));
        // 任一超限才走imagePath; 其余原样imageData
        return overMax || overSide;
    }

    /**
     * 落盘后构建 imagePath 模式微信分享对象。
     * 写入 MediaStore 公共媒体目录(EXTERNAL_CONTENT_URI), 分享完成(回调)后由 cleanupPendingShareFile 删除。
     * 任何异常(存储满/权限/IO) 返回 null, 由调用方回退 imageData 模式。
     *
     * @param data      已解码/下载的原图字节数组
     * @param mimeType  图片 MIME(如 "image/png" / "image/jpeg")
     * @param extension 扩展名(如 ".png" / ".jpg")
     * @return 构建好的 WXImageObject(imagePath 模式), 异常返回 null
     */
    private WXImageObject buildImageObjectFromFile(byte[] data, String mimeType, String extension) {
        try {
            ContentResolver resolver = m_context.getContentResolver();
            // 防重名 + 防积压: 先按前缀删除历史残留(上次分享未被回调删除的文件)
            int wiped = resolver.delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?",
                    new String[]{WX_SHARE_TMP_PREFIX + "%"});
            if (wiped > 0) {
                Log.i("WeixinShareImg", "已清理历史分享临时文件:" + wiped + "个");
            }

            ContentValues values = new ContentValues();
            // The prefix plus a millisecond timestamp gives a name that the prefix-based deletes,
            // here and in cleanupPendingShareFile, will match.
            values.put(MediaStore.Images.Media.DISPLAY_NAME,
                    WX_SHARE_TMP_PREFIX + System.currentTimeMillis() + extension);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            // RELATIVE_PATH and IS_PENDING are MediaStore columns that exist from API level 29 on.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/微信分享缓存");
            values.put(MediaStore.Images.Media.IS_PENDING, 1); // pending=1 期间微信/媒体库不可见
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null Uri or a null stream is turned into an exception so the single catch returns
            // null and the caller falls back to imageData.
            if (uri == null) {
                throw new IllegalStateException("MediaStore insert 返回 null");
            }
            OutputStream os = resolver.openOutputStream(uri);
            if (os == null) {
                throw new IllegalStateException("openOutputStream 返回 null");
            }
            // finally closes the stream even when the write fails, before the exception reaches
            // the outer catch.
            try {
                os.write(data);
                os.flush();
            } finally {
                os.close();
            }
            // 写入完成, 置 pending=0 使文件可被(微信)读取
            values.clear();
            // values is cleared first so the update changes only IS_PENDING and leaves the name,
            // type and path alone.
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);

            // Recorded so the next share response triggers cleanup. A later file overwrites this
            // field, but the prefix delete at the next write or response also removes the older
            // file.
            s_pendingShareImageUri = uri;

            WXImageObject imgObj = new WXImageObject();
            // imagePath holds the content Uri as a string, not a file-system path.
            imgObj.imagePath = uri.toString();
            Log.i("WeixinShareImg", "已落盘公共媒体目录: " + uri + ", " + mimeType + ", " + data.length + "B(" + (data.length / 1024) + "KB), 分享完毕将自动删除");
            return imgObj;
        } catch (Exception e) {
            Log.i("WeixinShareImg", "MediaStore 落盘失败(" + e + "), 由调用方降级处理");
            return null;
        }
    }

    /**
     * 删除本次分享产生的MediaStore临时文件。在微信分享回调(成功/失败/取消)时调用。
     * 幂等(删后置null); 取不到 Context 时跳过, 不抛异常;
     * 由于写盘前已按前缀清历史残留, 即使某次删除失败, 下次分享也会兜底清理。
     * Context 通过反射取 XApplication.getInstance()。
     */
    private static void cleanupPendingShareFile(String source) {
        // Runs only when a file was written since the last cleanup. The field is cleared before
        // deleting, so a repeated response does nothing.
        if (s_pendingShareImageUri == null) {
            return;
        }
        s_pendingShareImageUri = null;
        try {
            Context ctx = null;
            try {
                // This static handler has no m_context, so the application instance is fetched by
                // reflection. Any failure leaves ctx null and skips the delete.
                Class<?> app = Class.forName("com.calledor.cps.XApplication");
                ctx = (Context) app.getMethod("getInstance").invoke(null);
            } catch (Throwable ignore) {
                // 取不到 Context 则跳过, 由下次分享前清理兜底
            }
            if (ctx != null) {
                // Deletes every row whose display name starts with the prefix, not only the stored
                // Uri.
                int removed = ctx.getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?",
                        new String[]{WX_SHARE_TMP_PREFIX + "%"});
                Log.i("WeixinShareImg", "[" + source + "] 分享完毕, 已删除临时文件:" + removed + "个");
            }
        } catch (Exception e) {
            // 删除失败无影响: 由下次分享前的按前缀清理兜底
            Log.i("WeixinShareImg", "[" + source + "] 临时文件删除异常(将由下次分享前清理兜底): " + e);
        }
    }

    /**
     * Text messages complete synchronously, and the same text fills the object's text, the title
     * and the description.
     */
    private void getMediaTextMessage(ApiContext bridge, FinishListener<WXMediaMessage> finishListener) {
        String text = bridge.getStringParameter("text");
        if (text.equals("")) {
            finishListener.onFinish(1, "缺少text参数", null);
            return;
        }
        WXTextObject textObj = new WXTextObject();
        WXMediaMessage msg = new WXMediaMessage();
        textObj.text = text;
        msg.title = text;
        msg.description = text;
        msg.mediaObject = textObj;
        finishListener.onFinish(0, "", msg);
    }

    private void getMediaImageMessage(ApiContext bridge, FinishListener<WXMediaMessage> finishListener) {
        String url = bridge.getStringParameter("url");
        String maxWidth_ = bridge.getStringParameter("maxWidth");
        String maxHeight_ = bridge.getStringParameter("maxHeight");
        int maxWidth = 0;
        int maxHeight = 0;
        // The bounds arrive as strings, and a missing or non-numeric value leaves 0.
        if(null != maxWidth_ && !maxWidth_.isEmpty()) {
            try {
                maxWidth = Integer.parseInt(maxWidth_);
            } catch (NumberFormatException e) {
            }
        }
        if(null != maxHeight_ && !maxHeight_.isEmpty()) {
            try {
                maxHeight = Integer.parseInt(maxHeight_);
            } catch (NumberFormatException e) {
            }
        }
        // Checked only after the bounds are parsed. An empty url fails with code 1.
        if (null == url || url.equals("")) {
            Log.i("WeixinShareImg", "分享图片失败: 缺少url参数");
            finishListener.onFinish(1, "缺少url参数", null);
            return;
        }
        // 校验图片链接是否合法
        if (!url.matches("^(http|https)://.+$") && !url.matches("^data:image/.+;base64,(.+)$")) {
            // Only http(s) URLs and base64 image data URIs pass. Anything else fails with code 2,
            // and at most 80 characters of it are logged.
            Log.i("WeixinShareImg", "分享图片失败: 非法图片源(前80字符):" + (url.length() > 80 ? url.substring(0, 80) : url));
            finishListener.onFinish(2, "不是有效的图片URL", null);
            return;
        }
        // Remote images are downloaded asynchronously, so finishListener is called from the
        // download callback and not before this method returns.
        if (url.matches("^(http|https)://.+$")) {
            Log.i("WeixinShareImg", "分享图片类型=URL图片, src:" + url + ", maxWidth:" + maxWidth + ", maxHeight:" + maxHeight);
            // 挂"菊花"loading, 下载期间阻断用户操作
            showShareLoading(currentShareActivity(), "正在下载分享图片...");
            // 通过url获取图片
            getBitmap(url, maxWidth, maxHeight, new FinishListener<Bitmap>() {
                @Override
                public void onFinish(int code, String msg, Bitmap data) {
                    // 下载结束(成功/失败)即关菊花, 恢复用户操作
                    dismissShareLoading("下载完毕 code=" + code);
                    // A null bitmap counts as failure whatever code was reported. The loading
                    // dialog is already closed at this point.
                    if (data == null) {
                        Log.i("WeixinShareImg", "URL图片下载/解码失败: code:" + code + " msg:" + msg + ", 无法分享");
                        finishListener.onFinish(1, "图片获取失败:" + msg, null);
                        return;
                    }
                    Log.i("WeixinShareImg", "URL图片下载成功: " + data.getWidth() + "x" + data.getHeight() + "px, 位图内存:" + (data.getByteCount() / 1024) + "KB");

                    try {
                        // 对下载下来的图片进行PNG无损压缩（不丢画质）
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encodes the bitmap as PNG, which is lossless at any quality value.
                        // The thresholds below therefore judge the PNG size, not the downloaded
                        // size.
                        data.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] imageData = baos.toByteArray();
                        Log.i("WeixinShareImg", "PNG无损编码完成: " + imageData.length + "B(" + (imageData.length / 1024) + "KB)");

                        WXImageObject imgObj;
                        // When shouldBlockInPureHarmonyZhuoyi is true, the file path is never
                        // used. More than 100 * 1024 = 102,400 bytes aborts with code 1, and
                        // anything smaller is sent inline.
                        boolean isHarmonyDevice = DeviceTypeUtilKt.shouldBlockInPureHarmonyZhuoyi(m_context);
                        if (isHarmonyDevice) {
                            // 鸿蒙 (HOS) 纯设备: 超 100KB 直接中断分享;
                            // 小于 100KB 走 imageData 直传，不启用 imagePath。
                            if (imageData.length > SHARE_IMAGE_HARMONY_LIMIT_BYTES) {
                                Log.i("WeixinShareImg", "URL图片分享中断: 鸿蒙设备图片" + (imageData.length / 1024) + "KB 超过100KB上限");
                                finishListener.onFinish(1, "鸿蒙设备无法分享超过100KB大小的图片", null);
                                return;
                            }
                            Log.i("WeixinShareImg", "鸿蒙设备小图(" + (imageData.length / 1024) + "KB) => 直接imageData分享");
                            imgObj = new WXImageObject(imageData);
                        } else {
                            // 小(<=1M且单边<=4096)=原样imageData(不落盘);
                            //   大(>1M或单边>4096)=imagePath落盘,落盘失败降级imageData保底
                            final boolean useFile = shouldUseImagePath(imageData.length, data.getWidth(), data.getHeight());
                            // buildImageObjectFromFile is called only when a threshold is
                            // exceeded. A null result, meaning the write failed, falls back to
                            // inline imageData.
                            imgObj = useFile ? buildImageObjectFromFile(imageData, "image/png", ".png") : null;
                            if (imgObj == null) {
                                imgObj = new WXImageObject(imageData);
                            }
                        }
                        Log.i("WeixinShareImg", "分享对象构建完成: imagePath:" + imgObj.imagePath + ", imageData:" + (imgObj.imageData != null ? imgObj.imageData.length + "B" : "null"));

                        WXMediaMessage message = new WXMediaMessage();
                        message.mediaObject = imgObj;
                        finishListener.onFinish(0, "", message);
                    } catch (Throwable e) {
                        Log.i("WeixinShareImg", "URL图片处理异常: " + e);
                        finishListener.onFinish(1, "图片处理异常:" + e.getMessage(), null);
                    }
                }
            });
        } else if (url.matches("^data:image/.+;base64,(.+)$")) {
            Log.i("WeixinShareImg", "分享图片类型=BASE64图片, dataURI总长:" + url.length() + "字符");
            try {
                // dataURI 为 "data:image/xxxx;base64,xxxxdata", 取正则第一个捕获组
                byte[] decode = Base64.decode(url.replaceAll("^data:image/.+;base64,(.+)$", "$1"), Base64.DEFAULT);
                Log.i("WeixinShareImg", "BASE64解码完成: 原始文件大小:" + decode.length + "B(" + (decode.length / 1024) + "KB)");

                // 解出原始尺寸(仅读头, 不解码位图); 探测失败得到<=0, 由字节阈值兜底
                BitmapFactory.Options chk = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the header. For data that cannot be decoded,
                // outWidth and outHeight are -1, so only the byte threshold can select the file
                // path.
                chk.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(decode, 0, decode.length, chk);
                int decW = chk.outWidth;
                int decH = chk.outHeight;
                Log.i("WeixinShareImg", "尺寸探测: " + decW + "x" + decH + "px" + (decW > 0 && decH > 0 ? "" : "(探测失败, 按仅超1MB判据)"));

                WXImageObject imageObj;
                boolean isHarmonyDevice = DeviceTypeUtilKt.shouldBlockInPureHarmonyZhuoyi(m_context);
                if (isHarmonyDevice) {
                    // 鸿蒙 (HOS) 纯设备: 同 URL 图片分支逻辑。
                    // 超 100KB 直接中断分享；小于 100KB 走 imageData 直传。
                    if (decode.length > SHARE_IMAGE_HARMONY_LIMIT_BYTES) {
                        Log.i("WeixinShareImg", "BASE64图片分享中断: 鸿蒙设备图片" + (decode.length / 1024) + "KB 超过100KB上限");
                        finishListener.onFinish(1, "鸿蒙设备无法分享超过100KB大小的图片", null);
                        return;
                    }
                    Log.i("WeixinShareImg", "鸿蒙设备小图(" + (decode.length / 1024) + "KB) => 直接imageData分享");
                    imageObj = new WXImageObject(decode);
                } else {
                    // 小(<=1M且单边<=4096)=原样imageData(不落盘);
                    //   大(>1M或单边>4096)=imagePath落盘,落盘失败降级imageData保底
                    boolean useFile = shouldUseImagePath(decode.length, decW, decH);
                    // The temporary file is labelled image/jpeg with a .jpg extension whatever
                    // image format the data URI declares.
                    imageObj = useFile ? buildImageObjectFromFile(decode, "image/jpeg", ".jpg") : null;
                    if (imageObj == null) {
                        imageObj = new WXImageObject(decode);
                    }
                }
                Log.i("WeixinShareImg", "分享对象构建完成: imagePath:" + imageObj.imagePath + ", imageData:" + (imageObj.imageData != null ? imageObj.imageData.length + "B" : "null"));

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imageObj;
                finishListener.onFinish(0, "", msg);
            } catch (Throwable e) {
                Log.i("WeixinShareImg", "BASE64图片处理异常: " + e);
                finishListener.onFinish(1, "图片处理异常:" + e.getMessage(), null);
            }
        } else {
            Log.i("WeixinShareImg", "分享图片失败: 图片链接非法");
            finishListener.onFinish(1001, "不是有效的图片URL", null);
        }
    }

    /**
     * title and url are required. description is optional and is set only when non-empty.
     */
    private void getMediaWebpageMessage(ApiContext bridge, FinishListener<WXMediaMessage> finishListener) {
        String title = bridge.getStringParameter("title");
        if (title.equals("")) {
            finishListener.onFinish(1, "缺少title参数", null);
            return;
        }

        String url = bridge.getStringParameter("url");
        if (url.equals("")) {
            finishListener.onFinish(1, "缺少url参数", null);
            return;
        }

        String description = bridge.getStringParameter("description");

        String thumb = bridge.getStringParameter("thumb");
        // Only http(s) thumbnails are loaded, bounded to 200x200. A failed load still completes
        // with code 0 and shares the page without a thumbnail.
        if (!thumb.equals("") && (thumb.startsWith("http://") || thumb.startsWith("https://"))) {
            getBitmap(thumb,200, 200, new FinishListener<Bitmap>() {
                @Override
                public void onFinish(int code, String msg, Bitmap data) {
                    WXWebpageObject webpageObj = new WXWebpageObject();
                    webpageObj.webpageUrl = url;

                    WXMediaMessage message = new WXMediaMessage();
                    message.title = title;
                    if (!description.equals("")) {
                        message.description = description;
                    }
                    if (data!=null) {
                        message.setThumbImage(data);
                    }

                    message.mediaObject = webpageObj;
                    finishListener.onFinish(0, "", message);
                }
            });
        } else {
            // Without a usable http(s) thumb, the webpage message completes synchronously.
            WXWebpageObject webpageObj = new WXWebpageObject();
            webpageObj.webpageUrl = url;

            WXMediaMessage msg = new WXMediaMessage();
            msg.title = title;
            if (!description.equals("")) {
                msg.description = description;
            }
            msg.mediaObject = webpageObj;
            finishListener.onFinish(0, "", msg);
        }
    }

    /**
     * Requires title, url, userName, pagePath and thumb, and each missing one fails with code 1.
     * thumb is checked last, after the object has been built.
     */
    private void getMediaMiniProgramMessage(ApiContext bridge, FinishListener<WXMediaMessage> finishListener) {
        String title = bridge.getStringParameter("title");
        if (title.equals("")) {
            finishListener.onFinish(1, "缺少title参数", null);
            return;
        }
        String url = bridge.getStringParameter("url");
        if (url.equals("")) {
            finishListener.onFinish(1, "缺少url参数", null);
            return;
        }
        String description = bridge.getStringParameter("description");
        String userName = bridge.getStringParameter("userName");//小程序原始id
        if (userName.equals("")) {
            finishListener.onFinish(1, "缺少userName参数", null);
            return;
        }
        String pagePath = bridge.getStringParameter("pagePath");//小程序页面path
        if (pagePath.equals("")) {
            finishListener.onFinish(1, "缺少pagePath参数", null);
            return;
        }
        // Only the exact string 1 enables withShareTicket, and any other value leaves it false.
        Boolean withShareTicket = bridge.getStringParameter("withShareTicket").equals("1") ? true : false;// 默认为false, true可以携带ticket
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = url; // 低版本，不支持小程序的占位内容
        miniProgramObj.userName = userName;
        miniProgramObj.path = pagePath;
        miniProgramObj.withShareTicket = withShareTicket;
        String miniProgramType = bridge.getStringParameter("miniProgramType");//小程序类型
        int type = 0;
        // miniProgramType 1 or 2 is kept, and any other value, such as 3, becomes 0.
        if (null != miniProgramType) {
            if (miniProgramType.equals("1")) {
                type = 1;
            } else if (miniProgramType.equals("2")) {
                type = 2;
            }
        }
        miniProgramObj.miniprogramType = type;
        final WXMediaMessage msg = new WXMediaMessage(miniProgramObj);

        msg.title = title;
        msg.description = description;
        String thumb = bridge.getStringParameter("thumb");
        if (thumb.equals("")) {
            finishListener.onFinish(1, "缺少thumb参数", null);
            return;
        } else {
            // A base64 thumb is decoded straight into thumbData. An http(s) thumb is loaded
            // bounded to 500x400. Any other non-empty value is ignored, and the message is sent
            // without a thumbnail.
            if (thumb.matches("^data:image/.+;base64,(.+)$")) {
                msg.thumbData = Base64.decode(thumb.replaceAll("^data:image/.+;base64,(.+)$", "$1"), Base64.DEFAULT);
                finishListener.onFinish(0, "", msg);
            } else if (thumb.matches("^(http|https)://.+$")) {
                getBitmap(thumb,500, 400, new FinishListener<Bitmap>() {
                    @Override
                    public void onFinish(int code, String msg_, Bitmap data) {
                        if (data != null) {
                            msg.setThumbImage(data);
                        }
                        // Completes with code 0 even when the thumbnail failed to load.
                        finishListener.onFinish(0, "", msg);
                    }
                });
            } else {
                finishListener.onFinish(0, "", msg);
            }
        }
    }

    /**
     * Dispatches on type. The miniprogram builder is also chosen when type is none of image, text
     * or webpage but a non-empty miniprogram parameter is present, for example type empty with
     * miniprogram set to 1.
     */
    private void getMediaMessage(ApiContext bridge, FinishListener<WXMediaMessage> finishListener) {
        String type = bridge.getStringParameter("type");
        if (type.equals("image")) {
            getMediaImageMessage(bridge, finishListener);
        } else if (type.equals("text")) {
            getMediaTextMessage(bridge, finishListener);
        } else if (type.equals("webpage")) {
            getMediaWebpageMessage(bridge, finishListener);
        } else if (type.equals("miniprogram") || !bridge.getStringParameter("miniprogram").equals("")) {
            getMediaMiniProgramMessage(bridge, finishListener);
        } else {
            finishListener.onFinish(1, "不合法的type参数: " + type, null);
        }
    }

    /**
     * Does nothing when no auth call is pending. On failure it answers with WeChat's errCode and
     * errStr. On success it returns code, country, state and url.
     */
    public static void onAuthResp(SendAuth.Resp resp) throws Exception {
        if (m_lastAuthBridge == null) {
            return;
        }
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            m_lastAuthBridge.setReturn(resp.errCode, resp.errStr, "");
            Logger.Companion.e("WeixinApi_onAuthResp 执行异常： code:" + resp.errCode + " msg:" + resp.errStr);
            m_lastAuthBridge = null;
            return;
        }

        WritableMap result = Arguments.createMap();
        result.putString("code", resp.code);
        result.putString("country", resp.country);
        result.putString("state", resp.state);
        result.putString("url", resp.url);
        m_lastAuthBridge.setReturn(0, "", result);
        m_lastAuthBridge = null;
    }

    /**
     * 分享结果回调。无论成功/失败/取消都先清理落盘临时文件,
     * 再做 bridge 回调(若 bridge 为空则早退)。
     */
    public static void onSendMessageResp(SendMessageToWX.Resp resp) {
        // 分享完毕(成功/失败/取消)先删落盘临时文件, 不管后续bridge是否拿到
        cleanupPendingShareFile("微信回调errCode=" + resp.errCode);

        // The cleanup above runs even when no bridge is pending, so every send-message response
        // removes the temporary file.
        if (m_lastShareBridge == null) {
            return;
        }
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // A user cancel maps to Constant's cancel code and message, and other errors pass
            // WeChat's values through.
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                Log.i("WeixinShareImg", "[分享结束-用户取消]");
                m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
            } else {
                Log.i("WeixinShareImg", "[分享结束-失败] errCode:" + resp.errCode + " errStr:" + resp.errStr);
                m_lastShareBridge.setReturn(resp.errCode, resp.errStr, "");
            }
            Logger.Companion.e("WeixinApi_onSendMessageResp 执行异常： code:" + resp.errCode + " msg:" + resp.errStr);
            m_lastShareBridge = null;
            return;
        }

        Log.i("WeixinShareImg", "[分享结束-成功] 微信确认 ERR_OK");
        m_lastShareBridge.setReturn(0, "");
        m_lastShareBridge = null;
    }

    /**
     * Reads the same slot as share and openMiniProgram, so it answers whichever of those calls
     * stored its context last.
     */
    public static void onOpenWebResp(OpenWebview.Resp resp) {
        if (m_lastShareBridge == null) {
            return;
        }
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
            } else {
                m_lastShareBridge.setReturn(resp.errCode, resp.errStr, "");
            }
            Logger.Companion.e("WeixinApi_onOpenWebResp 执行异常： code:" + resp.errCode + " msg:" + resp.errStr);
            m_lastShareBridge = null;
            return;
        }
        m_lastShareBridge.setReturn(0, "");
        m_lastShareBridge = null;
    }

    /**
     * 打开小程序从小程序返回的数据
     */
    public static void onOpenMiniProgramResp(WXLaunchMiniProgram.Resp resp) {
        // These defaults stay when extMsg is missing or fails to parse. type stays empty, which
        // selects the share branch, and errCode stays -1.
        String errStr = "";
        int errCode = -1;
        String type = "";
        String data = "";
        try {
            // Keys are read in the order type, code, errmsg, data, and a missing key throws and
            // stops reading. For example, {"type":"payment","code":0} gives type payment and
            // errCode 0, while errStr and data stay empty.
            JSONObject jsonObject = new JSONObject(resp.extMsg);
            type = jsonObject.getString("type");
            errCode = jsonObject.getInt("code");
            errStr = jsonObject.getString("errmsg");
            data = jsonObject.getString("data");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // Only extMsg with type "payment" is answered through m_miniProgramPay. Anything else,
        // including a missing extMsg or one that is not valid JSON, goes to m_lastShareBridge.
        if (TextUtils.equals(type, "payment")) {
            if (m_miniProgramPay == null) {
                return;
            }
            // A cancel uses Constant's cancel values. Any other WeChat error answers with the
            // code, errmsg and data parsed from extMsg rather than resp.errCode.
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    m_miniProgramPay.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
                } else {
                    m_miniProgramPay.setReturn(errCode, errStr, data);
                }
                Logger.Companion.e("WeixinApi_onOpenMiniProgramResp 执行异常： code:" + resp.errCode + " msg:" + resp.errStr);
                m_miniProgramPay = null;
                return;
            }
            // On success the code parsed from extMsg is returned, so a mini program that reports a
            // non-zero code reaches JavaScript as that code. If code was absent from extMsg, the
            // default -1 is returned.
            m_miniProgramPay.setReturn(errCode, errStr, data);
            m_miniProgramPay = null;
        } else {
            if (m_lastShareBridge == null) {
                return;
            }
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
                } else {
                    m_lastShareBridge.setReturn(resp.errCode, resp.errStr, "");
                }
                Logger.Companion.e("WeixinApi_onOpenMiniProgramResp 执行异常2： code:" + resp.errCode + " msg:" + resp.errStr);
                m_lastShareBridge = null;
                return;
            }

            WritableMap result = Arguments.createMap();
            try {
                // The raw extMsg string is returned under extraData without parsing.
                result.putString("extraData", resp.extMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_lastShareBridge.setReturn(0, "", result);
            m_lastShareBridge = null;
        }
    }

    public static void onPayResp(PayResp resp) {
        // Copied to a local variable before the null check.
        ApiContext bridge = m_lastPayBridge;
        if (bridge == null) {
            return;
        }
        // Answers with WeChat's errCode and errStr for every outcome, including cancel, which is
        // not mapped to Constant's cancel values here.
        bridge.setReturn(resp.errCode, resp.errStr, "");
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            Logger.Companion.e("WeixinApi_onPayResp 执行异常： code:" + resp.errCode + " msg:" + resp.errStr);
        }
        m_lastPayBridge = null;
    }

    /**
     * 处理微信转账响应
     * @param resp 微信转账响应对象
     */
    public static void onOpenBusinessViewResp(WXOpenBusinessView.Resp resp) {
        // Does nothing when no transfer is pending. Errors follow the same cancel mapping as the
        // share handlers.
        if (m_lastTransferBridge == null) {
            return;
        }

        // 处理错误情况
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                m_lastTransferBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
            } else {
                m_lastTransferBridge.setReturn(resp.errCode, resp.errStr, "");
            }
            Logger.Companion.e("WeixinApi_onOpenBusinessViewResp 执行异常： code:" + resp.errCode + " msg:" + resp.errStr);
            m_lastTransferBridge = null;
            return;
        }

        // 成功情况，返回extMsg
        WritableMap result = Arguments.createMap();
        // On success, businessType and the raw extMsg are returned unparsed.
        result.putString("businessType", resp.businessType);
        result.putString("extMsg", resp.extMsg);
        m_lastTransferBridge.setReturn(0, "", result);
        m_lastTransferBridge = null;
    }

    /**
     * Entry point for every SDK response. instanceof routes each one to exactly one handler, other
     * types are ignored, and any Exception, which onAuthResp declares, is printed and swallowed.
     */
    public static void onResp(BaseResp resp) {
        try {
            if (resp instanceof SendAuth.Resp) {
                onAuthResp((SendAuth.Resp)resp);
            } else if (resp instanceof SendMessageToWX.Resp) {
                onSendMessageResp((SendMessageToWX.Resp)resp);
            } else if (resp instanceof OpenWebview.Resp) {
                onOpenWebResp((OpenWebview.Resp)resp);
            } else if (resp instanceof PayResp) {
                onPayResp((PayResp)resp);
            } else if (resp instanceof WXLaunchMiniProgram.Resp) {
                onOpenMiniProgramResp((WXLaunchMiniProgram.Resp)resp);
            } else if (resp instanceof WXOpenBusinessView.Resp) {
                onOpenBusinessViewResp((WXOpenBusinessView.Resp)resp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
