/*
 * Runs each "/weixin" call from the JS side with WeChat installed in Robolectric's package manager
 * as the WeChat open SDK checks it. Two content providers are registered, one under WeChat's SDK
 * authority and one under MediaStore's. A request reaches WeChat either as a started activity,
 * read back by sentToWeChat, or as a provider query recorded by WeChatProvider. weChatAnswers
 * plays WeChat's reply by starting the app's entry activity with the response. Answers to post
 * calls arrive later in the returned list, so each reply is checked only after its weChatAnswers
 * call.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static com.calledor.cps.api.JsApi.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.wxapi.WXEntryActivity;
import com.calledor.cps.wxapi.WXPayEntryActivity;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** "/weixin" through the ApiModule; WeChat is stood in by the host's package manager, intents and provider. */
@RunWith(RobolectricTestRunner.class)
public class WeixinApiTest {
    /**
     * WeChat's package name: used for the installed package, its launcher component and the
     * sending package in replies.
     */
    private static final String WX = "com.tencent.mm";
    /**
     * The OPEN_SDK_VERSION at which transferMoney is accepted; one below it is refused with the
     * upgrade message.
     */
    private static final int TRANSFER_API = 671100211;
    private Application app;
    /**
     * Registered in setUp. Their recorded queries, rows and file bytes are what the tests assert
     * on.
     */
    private WeChatProvider provider;
    private Media media;
    /**
     * Serves /img.png for shares that download their image or thumb; stopped in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WeixinApi makes its SDK object once per process, on the app of that time: each test is a new process.
        ReflectionHelpers.setStaticField(WeixinApi.class, "m_iwxapi", null);
        JsApi.startHome();
        // Without INTERNET the SDK skips its own share-rule check on WeChat's server.
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> permissions = new ArrayList<>(Arrays.asList(self.requestedPermissions));
        permissions.remove(Manifest.permission.INTERNET);
        self.requestedPermissions = permissions.toArray(new String[0]);
        // Registered under the authority the SDK queries for WeChat, so those queries land in
        // WeChatProvider's list.
        provider = Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        // Takes MediaStore's authority, so a large image share inserts into Media's in-memory
        // maps.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request encodes a fresh 300x120 PNG.
        server.createContext("/img.png", ex -> {
            byte[] png = png(300, 120);
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void isInstallFollowsWeChatAndOpenAppStartsIt() throws Exception {
        // isInstall is asked before and after installWeChat. openApp then starts the LauncherUI
        // component that installWeChat registers for MAIN and LAUNCHER.
        assertEquals(false, call("/weixin/isInstall").getBoolean("data"));
        installWeChat(TRANSFER_API);
        assertEquals(true, call("/weixin/isInstall").getBoolean("data"));
        assertAnswer(0, "", call("/weixin/openApp"));
        assertEquals(new ComponentName(WX, WX + ".ui.LauncherUI"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void withoutWeChatEveryCallAnswersNotInstalled() throws Exception {
        // Every method gets the same url and scene. For openMiniProgram and transferMoney, which
        // lack their required parameters here, the not-installed answer shows the install check
        // comes before parameter checks.
        for (String method : new String[]{"openApp", "auth", "share", "pay", "openWeb", "openMiniProgram", "miniProgramPay", "transferMoney"}) {
            assertAnswer(1, "微信未安装", call("/weixin/" + method, "url", "https://a.example/", "scene", "friend"));
        }
    }

    @Test
    public void authAnswersTheCodeOrWeChatsError() throws Exception {
        installWeChat(TRANSFER_API);
        // With no scope given, the request asks for snsapi_userinfo.
        List<ReadableMap> answers = post("/weixin/auth");
        SendAuth.Req req = new SendAuth.Req(sentToWeChat());
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.country = "CN";
        // resp.state copies the request's state, which the answer's data reports as "wechat".
        resp.state = req.state;
        resp.url = "wx://back";
        weChatAnswers(WXEntryActivity.class, resp);
        assertAnswer(0, "", answers.get(0));
        ReadableMap data = answers.get(0).getMap("data");
        assertEquals("c0de|CN|wechat|wx://back", data.getString("code") + "|" + data.getString("country") + "|" + data.getString("state") + "|" + data.getString("url"));

        answers = post("/weixin/auth", "scope", "snsapi_base");
        assertEquals("snsapi_base", new SendAuth.Req(sentToWeChat()).scope);
        // A denied auth answers WeChat's own errCode and errStr as code and msg.
        weChatAnswers(WXEntryActivity.class, resp(new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED, "denied"));
        assertAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED, "denied", answers.get(0));
    }

    @Test
    public void shareTextAnswersOkCancelOrError() throws Exception {
        installWeChat(TRANSFER_API);
        List<ReadableMap> answers = post("/weixin/share", "scene", "friend", "type", "text", "text", "hi");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        // Scene "friend" maps to WXSceneSession, and "timeline" below maps to WXSceneTimeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("hi", ((WXTextObject) req.message.mediaObject).text);
        weChatAnswers(WXEntryActivity.class, resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK, null));
        assertAnswer(0, "", answers.get(0));

        answers = post("/weixin/share", "scene", "timeline", "type", "text", "text", "hi");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, new SendMessageToWX.Req(sentToWeChat()).scene);
        weChatAnswers(WXEntryActivity.class, resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL, null));
        // A user cancel on share is answered with the app's own cancel code and message, not
        // WeChat's errCode.
        assertAnswer(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, answers.get(0));

        answers = post("/weixin/share", "scene", "friend", "type", "text", "text", "hi");
        // Still called to consume this request's started intent and to fail if the request was not
        // sent.
        sentToWeChat();
        weChatAnswers(WXEntryActivity.class, resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_SENT_FAILED, "sent failed"));
        assertAnswer(BaseResp.ErrCode.ERR_SENT_FAILED, "sent failed", answers.get(0));
    }

    @Test
    public void shareImageFromAUrlOrADataUriAndALargeOneThroughMediaStore() throws Exception {
        installWeChat(TRANSFER_API);
        // postAndWait, because the image is downloaded before the request is started.
        List<ReadableMap> answers = postAndWait("/weixin/share", "scene", "friend", "type", "image", "url", url("/img.png"));
        BitmapFactory.Options size = bounds(((WXImageObject) new SendMessageToWX.Req(sentToWeChat()).message.mediaObject).imageData);
        // The downloaded image reaches WeChat as imageData at its full 300x120 size.
        assertEquals("300x120", size.outWidth + "x" + size.outHeight);
        weChatAnswers(WXEntryActivity.class, resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK, null));
        assertAnswer(0, "", answers.get(0));

        byte[] small = png(20, 10);
        // A plain post is enough here since nothing is downloaded; sentToWeChat idles the looper
        // before reading.
        post("/weixin/share", "scene", "friend", "type", "image", "url", dataUri(small));
        // The data URI's decoded bytes are sent unchanged, with no re-encoding.
        assertArrayEquals(small, ((WXImageObject) new SendMessageToWX.Req(sentToWeChat()).message.mediaObject).imageData);

        // A side over 4096 px: the image goes to WeChat as a MediaStore file, which goes once WeChat answers.
        byte[] large = png(4097, 2);
        answers = post("/weixin/share", "scene", "friend", "type", "image", "url", dataUri(large));
        // imagePath holds the content URI of the row Media inserted, so the same URI indexes both
        // of Media's maps.
        Uri file = Uri.parse(((WXImageObject) new SendMessageToWX.Req(sentToWeChat()).message.mediaObject).imagePath);
        assertTrue(media.rows.get(file).startsWith("wx_share_tmp_"));
        assertArrayEquals(large, media.files.get(file).toByteArray());
        weChatAnswers(WXEntryActivity.class, resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK, null));
        assertAnswer(0, "", answers.get(0));
        // The reply deletes the temporary rows by name prefix, leaving Media's rows empty.
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void shareWebpageWithItsThumbAndAMiniProgram() throws Exception {
        installWeChat(TRANSFER_API);
        List<ReadableMap> answers = postAndWait("/weixin/share", "scene", "timeline", "type", "webpage", "title", "T",
                "url", "https://a.example/p", "description", "D", "thumb", url("/img.png"));
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        assertEquals("https://a.example/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T|D", req.message.title + "|" + req.message.description);
        // The downloaded thumb is checked only for being non-empty.
        assertTrue(req.message.thumbData.length > 0);
        weChatAnswers(WXEntryActivity.class, resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK, null));
        assertAnswer(0, "", answers.get(0));

        byte[] thumb = png(50, 40);
        post("/weixin/share", "scene", "friend", "type", "miniprogram", "title", "M", "url", "https://a.example/m",
                "userName", "gh_1", "pagePath", "pages/a", "thumb", dataUri(thumb));
        req = new SendMessageToWX.Req(sentToWeChat());
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        // Checked with startsWith, so anything appended to userName or path still passes.
        assertTrue(mini.userName + " " + mini.path, mini.userName.startsWith("gh_1") && mini.path.startsWith("pages/a"));
        // A data-URI thumb arrives unchanged as thumbData.
        assertArrayEquals(thumb, req.message.thumbData);
    }

    @Test
    public void payAnswersWeChatPaysResult() throws Exception {
        installWeChat(TRANSFER_API);
        List<ReadableMap> answers = post("/weixin/pay", "appId", "wxA", "partnerId", "p1", "prepayId", "pp", "packageValue", "Sign=WXPay",
                "nonceStr", "n", "timeStamp", "1700000000", "sign", "s");
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat());
        assertEquals("wxA|p1|pp|Sign=WXPay|n|1700000000|s", String.join("|", req.appId, req.partnerId, req.prepayId,
                req.packageValue, req.nonceStr, req.timeStamp, req.sign));
        // Pay replies come through WXPayEntryActivity. Unlike share, a cancel keeps WeChat's
        // errCode and errStr in the answer.
        weChatAnswers(WXPayEntryActivity.class, resp(new PayResp(), BaseResp.ErrCode.ERR_USER_CANCEL, "cancelled"));
        assertAnswer(BaseResp.ErrCode.ERR_USER_CANCEL, "cancelled", answers.get(0));
    }

    @Test
    public void openWebAndMiniProgramsGoToWeChatsProvider() throws Exception {
        installWeChat(TRANSFER_API);
        // openWeb goes to WeChat as a provider query and answers at once; the URL is the query's
        // second selection argument, URL-encoded.
        assertAnswer(0, "跳转成功", call("/weixin/openWeb", "url", "https://a.example/w"));
        assertEquals("https://a.example/w", Uri.decode(provider.args("openWebview")[1]));

        List<ReadableMap> answers = post("/weixin/openMiniProgram", "userName", "gh_1", "pagePath", "pages/a", "type", 2);
        // The launch query's arguments are the app id, userName, path, type as a string, and empty
        // extra data.
        assertArrayEquals(new String[]{Constant.SDK_WEIXIN_APPID, "gh_1", "pages/a", "2", ""}, provider.args("launchWXMiniprogram"));
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "{\"from\":\"mini\"}";
        weChatAnswers(WXEntryActivity.class, resp);
        assertAnswer(0, "", answers.get(0));
        assertEquals(resp.extMsg, answers.get(0).getMap("data").getString("extraData"));
        answers = post("/weixin/openMiniProgram", "userName", "gh_1", "pagePath", "pages/a", "type", 2);
        resp.extMsg = null; // a mini program that sends nothing back
        weChatAnswers(WXEntryActivity.class, resp);
        assertAnswer(0, "", answers.get(0));

        // miniProgramPay sends its data as the fifth argument. Its answer takes msg from extMsg's
        // errmsg and data from extMsg's data, not extraData.
        answers = post("/weixin/miniProgramPay", "userName", "gh_1", "path", "pages/pay", "type", 0, "data", "order=1");
        assertEquals("order=1", provider.args("launchWXMiniprogram")[4]);
        resp.extMsg = "{\"type\":\"payment\",\"code\":0,\"errmsg\":\"paid\",\"data\":\"d1\"}";
        weChatAnswers(WXEntryActivity.class, resp);
        assertAnswer(0, "paid", answers.get(0));
        assertEquals("d1", answers.get(0).getString("data"));
    }

    @Test
    public void transferMoneyChecksWeChatsVersionAndAnswersItsResponse() throws Exception {
        // One level below TRANSFER_API is refused at once with 1002 and the upgrade message.
        installWeChat(TRANSFER_API - 1);
        assertAnswer(1002, "微信版本过低，请升级微信至8.0.45以上版本", call("/weixin/transferMoney", "mchId", "m", "appId", "a", "package", "p"));
        // Installing again with TRANSFER_API raises the level the SDK reads.
        installWeChat(TRANSFER_API);
        List<ReadableMap> answers = post("/weixin/transferMoney", "mchId", "m&1", "appId", "wxA", "package", "p q");
        String[] args = provider.args("openBusinessView");
        // The parameters are form-encoded into one string: "&" becomes %26 and the space becomes
        // "+".
        assertEquals("requestMerchantTransfer|mchId=m%261&appId=wxA&package=p+q", args[1] + "|" + args[2]);
        WXOpenBusinessView.Resp resp = new WXOpenBusinessView.Resp();
        resp.businessType = "requestMerchantTransfer";
        resp.extMsg = "{\"ok\":1}";
        weChatAnswers(WXEntryActivity.class, resp);
        assertAnswer(0, "", answers.get(0));
        // The reply's extMsg comes back unchanged as data.extMsg.
        assertEquals(resp.extMsg, answers.get(0).getMap("data").getString("extMsg"));
    }

    @Test
    public void missingParametersAreAnswered() throws Exception {
        installWeChat(TRANSFER_API);
        // Each row holds the expected code, the expected message, the path, then key-value
        // parameters.
        Object[][] cases = {
                {1, "缺少scene参数", "/weixin/share", "type", "text"},
                {1, "不合法的scene参数x", "/weixin/share", "scene", "x"},
                {1, "不合法的type参数: x", "/weixin/share", "scene", "friend", "type", "x"},
                {1, "缺少text参数", "/weixin/share", "scene", "friend", "type", "text"},
                {1, "缺少url参数", "/weixin/share", "scene", "friend", "type", "image"},
                {2, "不是有效的图片URL", "/weixin/share", "scene", "friend", "type", "image", "url", "ftp://x"},
                {1, "缺少title参数", "/weixin/share", "scene", "friend", "type", "webpage"},
                {1, "缺少url参数", "/weixin/share", "scene", "friend", "type", "webpage", "title", "T"},
                {1, "缺少thumb参数", "/weixin/share", "scene", "friend", "type", "miniprogram", "title", "T", "url", "u", "userName", "g", "pagePath", "p"},
                {10001, "缺少url参数", "/weixin/openWeb"},
                {1, "缺少userName参数", "/weixin/openMiniProgram"},
                {1, "缺少pagePath参数", "/weixin/openMiniProgram", "userName", "g"},
                {1, "缺少pagePath参数", "/weixin/miniProgramPay", "userName", "g"},
                {1001, "缺少mchId参数", "/weixin/transferMoney"},
                {1001, "缺少appId参数", "/weixin/transferMoney", "mchId", "m"},
                {1001, "缺少package参数", "/weixin/transferMoney", "mchId", "m", "appId", "a"},
        };
        for (Object[] c : cases) {
            // Everything after the first three entries becomes call's parameters.
            Object[] params = new Object[c.length - 3];
            System.arraycopy(c, 3, params, 0, params.length);
            assertAnswer((Integer) c[0], (String) c[1], call((String) c[2], params));
        }
        // No case reached WeChat's provider, so each check fails before any request is sent.
        assertEquals(0, provider.queries.size());
    }

    /** WeChat installed as the SDK checks it: its package with WeChat's signature, its API level and pay entry in its meta-data, a launcher. */
    private void installWeChat(int supportApi) throws Exception {
        PackageInfo wx = new PackageInfo();
        wx.packageName = WX;
        // The signature comes from the SDK's own constant by reflection, so the installed package
        // matches it whatever its value.
        String signature = ReflectionHelpers.getStaticField(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");
        wx.signatures = new Signature[]{new Signature(signature)};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = WX;
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WX + ".plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(wx);
        ComponentName launcher = new ComponentName(WX, WX + ".ui.LauncherUI");
        // Keeps a repeated install in one test from adding the launcher twice.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    /** The request as WeChat gets it: the extras of the activity the SDK started in WeChat. */
    private Bundle sentToWeChat() {
        // Idle first so work the SDK posted to the main looper has started its activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent;
        // LauncherUI starts are skipped so the returned intent is the request itself. If none is
        // left, getComponent on null throws and the test fails.
        do {
            sent = shadowOf(app).getNextStartedActivity();
        } while (sent.getComponent().getClassName().endsWith("LauncherUI"));
        assertEquals(WX, sent.getComponent().getPackageName());
        return sent.getExtras();
    }

    /** WeChat answers as it does: it starts the app's entry activity with its response and the SDK's checksum. */
    private static void weChatAnswers(Class<? extends Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        // The response fields go into the extras that the entry activity hands to the SDK.
        resp.toBundle(extras);
        // The app's WeChat app id, sent as the message content, and the SDK version are put both
        // in the extras and into the checksum value's inputs.
        String content = "weixin://sendresp?appid=" + Constant.SDK_WEIXIN_APPID;
        int version = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", WX)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, version, WX));
        // The entry activity must finish after handling the reply; idling then lets the answer
        // reach the list.
        assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the same object with its own type, so callers can pass it straight to weChatAnswers.
     */
    private static <T extends BaseResp> T resp(T resp, int code, String text) {
        resp.errCode = code;
        resp.errStr = text;
        return resp;
    }

    /** post, then wait for the SDK's request while an image downloads. */
    private List<ReadableMap> postAndWait(String type, Object... keyValues) throws InterruptedException {
        List<ReadableMap> answers = post(type, keyValues);
        // Polls up to 500 rounds of a 10 ms sleep and a looper idle, about 5 s, until any activity
        // start is recorded.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String dataUri(byte[] png) {
        // NO_WRAP keeps the base64 on a single line, as a data URI needs.
        return "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
    }

    private static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The pixels are all black; only the size and the PNG format matter to the tests.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // ImageIO writes to memory here, so an IOException is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static BitmapFactory.Options bounds(byte[] image) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only width and height are decoded; no pixels are allocated.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, o);
        return o;
    }

    /** The host's MediaStore as the share uses it: rows by display name, each with its file's bytes. */
    public static class Media extends ContentProvider {
        final Map<Uri, String> rows = new LinkedHashMap<>();
        final Map<Uri, ByteArrayOutputStream> files = new LinkedHashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // files only grows, so the id, its size plus one, is new for each insert even after
            // rows are deleted.
            Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
            rows.put(row, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            files.put(row, new ByteArrayOutputStream());
            // Registering the stream with the shadow resolver makes openOutputStream on this row
            // write into files.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(row));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row changed for a known uri and zero otherwise; no values are stored.
            return rows.containsKey(uri) ? 1 : 0;
        }

        /** The share deletes by name: "_display_name LIKE ?" with "prefix%". */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int before = rows.size();
            // Expects one selection argument; removing "%" leaves the name prefix. Only rows are
            // removed, so files keeps the bytes already checked.
            rows.values().removeIf(name -> name.startsWith(selectionArgs[0].replace("%", "")));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Media answers no query; a caller gets a null cursor.
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** WeChat's provider: records the requests the SDK sends it as queries. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Each entry holds the queried Uri and its selectionArgs, in arrival order.
         */
        final List<Object[]> queries = new ArrayList<>();

        String[] args(String path) {
            // Searches from the newest, so a repeated path gives its latest request. A path never
            // queried fails the test with the number of recorded queries.
            for (int i = queries.size() - 1; i >= 0; i--) {
                if (((Uri) queries.get(i)[0]).getPath().equals("/" + path)) return (String[]) queries.get(i)[1];
            }
            throw new AssertionError("no " + path + " among " + queries.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Token and shared-preference lookups are not recorded, so queries holds only
            // requests; missingParametersAreAnswered relies on this when it expects zero.
            if (!uri.getPath().equals("/genTokenForOpenSdk") && !uri.getPath().equals("/sharedpref")) queries.add(new Object[]{uri, selectionArgs});
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
