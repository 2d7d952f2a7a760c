/*
 * Runs "/weibo" calls through JsApi with Weibo installed in Robolectric's package manager the way
 * the Weibo SDK detects it. isInstall follows that installation. share downloads a thumbnail from
 * a local HttpServer and starts the SDK's ShareTransActivity, whose next intent carries the
 * message to Weibo; the test reads that message back after a parcel round trip. Missing or
 * unsupported parameters answer code 1 at once.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.calledor.cps.HomeActivity;
import com.calledor.cps.lib_common.Constant;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.ShareTransActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** "/weibo" through the ApiModule; Weibo is stood in by the host's package manager and the intents it gets. */
@RunWith(RobolectricTestRunner.class)
public class WeiboApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void isInstallFollowsWeibo() throws Exception {
        JsApi.startHome();
        // Asked before installWeibo, so the later true answer shows the installation is checked on
        // each call.
        assertEquals(false, call("/weibo/isInstall").getBoolean("data"));
        installWeibo();
        assertEquals(true, call("/weibo/isInstall").getBoolean("data"));
    }

    @Test
    public void shareHandsWeiboTheTextWithTheUrlAndTheWebpage() throws Exception {
        HomeActivity home = JsApi.startHome();
        installWeibo();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x120 PNG, not square, so the 200x200 thumb asserted below shows the share resizes
        // it to a fixed square.
        ImageIO.write(new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/thumb.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            JsApi.post("/weibo/share", "type", "webpage", "title", "T", "url", "https://a.example/p", "text", "look",
                    "thumb", "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png");
            // The thumbnail download is asynchronous, so the test polls up to 500 rounds of a 10
            // ms sleep and a looper idle until an activity start is recorded.
            for (int i = 0; i < 500 && shadowOf(home).peekNextStartedActivity() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopped in finally so a failure while waiting still frees the port.
            server.stop(0);
        }
        // The SDK's own share screen in the app hands the message on to Weibo.
        ShareTransActivity trans = Robolectric.buildActivity(ShareTransActivity.class, shadowOf(home).getNextStartedActivity()).create().get();
        // create() alone is enough for ShareTransActivity to start the intent toward Weibo.
        Intent toWeibo = shadowOf(trans).getNextStartedActivity();
        assertEquals("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY|com.sina.weibo", toWeibo.getAction() + "|" + toWeibo.getPackage());
        // Read after a Parcel round trip, so only what survives serialization is checked, not the
        // same in-memory objects.
        Bundle received = acrossProcesses(toWeibo.getExtras());
        assertEquals(Constant.SDK_WEIBO_APPID, received.getString("_weibo_appKey"));
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.readFromBundle(received);
        assertEquals("look https://a.example/p", message.textObject.text);
        WebpageObject page = (WebpageObject) message.mediaObject;
        assertEquals("T|https://a.example/p", page.title + "|" + page.actionUrl);
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        thumb.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(page.thumbData, 0, page.thumbData.length, thumb);
        // Only the bounds are decoded, so the thumb's size is read without allocating pixels:
        // 300x120 in gives 200x200 out.
        assertEquals("200x200", thumb.outWidth + "x" + thumb.outHeight);
    }

    @Test
    public void shareAnswersAMissingTitleUrlOrType() throws Exception {
        JsApi.startHome();
        // An unsupported type is reported even with title and url both missing, so type is checked
        // before them.
        assertAnswer(1, "缺少title参数", call("/weibo/share", "type", "webpage", "url", "https://a.example/p"));
        assertAnswer(1, "缺少url参数", call("/weibo/share", "type", "webpage", "title", "T"));
        assertAnswer(1, "不合法的type参数: image", call("/weibo/share", "type", "image"));
    }

    /** Weibo installed as the SDK checks it: its identity service, and its weibo_for_sdk.json asset naming its API level. */
    private void installWeibo() throws Exception {
        File apk = folder.newFile("weibo.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The zip needs only this one entry, because the SDK reads the asset from the file at
            // sourceDir.
            zip.putNextEntry(new ZipEntry("assets/weibo_for_sdk.json"));
            zip.write("{\"support_api\":10800}".getBytes("UTF-8"));
        }
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        weibo.applicationInfo = new ApplicationInfo();
        weibo.applicationInfo.packageName = weibo.packageName;
        // Both source paths point at the same zip, so either one the SDK opens has the asset.
        weibo.applicationInfo.sourceDir = apk.getPath();
        weibo.applicationInfo.publicSourceDir = apk.getPath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(weibo);
        ComponentName identity = new ComponentName(weibo.packageName, "com.sina.weibo.business.RemoteSSOService");
        shadowOf(pm).addServiceIfNotPresent(identity);
        // The filter lets a service query for the sdkidentity action, with the default category,
        // resolve to RemoteSSOService.
        IntentFilter filter = new IntentFilter("com.sina.weibo.action.sdkidentity");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForService(identity, filter);
    }

    /**
     * Writes the bundle to a Parcel and reads it back with this class's loader, then recycles the
     * parcel, so the returned Bundle holds only what was serialized.
     */
    private static Bundle acrossProcesses(Bundle extras) {
        Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle received = parcel.readBundle(WeiboApiTest.class.getClassLoader());
        parcel.recycle();
        return received;
    }
}
