package com.calledor.cps.api;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calledor.cps.HomeActivity;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.Network;
import com.calledor.cps.util.ProgressListener;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/** "/file": download, share to WeChat and open in a viewer, called as RN JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class FileApiTest {
    private static final byte[] SHEET = "PK\u0003\u0004 a sheet".getBytes();
    private HomeActivity home;
    private MediaFixtures.Server server;

    @Before
    public void start() throws Exception {
        MediaFixtures.mountStorage();
        home = JsApi.startHome();
        server = new MediaFixtures.Server();
        server.files.put("/docs/report.xlsx", SHEET);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void downloadFileAnswersThePathAndReusesItOnlyWhenFresh() throws Exception {
        ReadableMap answer = call("/file/downloadFile", "path", server.url("/docs/report.xlsx"));
        assertEquals(0, answer.getInt("code"));
        File file = new File(answer.getString("data"));
        assertEquals(new File(home.getExternalFilesDir(null), "report.xlsx"), file);
        assertArrayEquals(SHEET, Files.readAllBytes(file.toPath()));

        assertEquals(file.getPath(), call("/file/downloadFile", "path", server.url("/docs/report.xlsx"), "fresh", "1").getString("data"));
        assertEquals(1, server.requests.size());
        call("/file/downloadFile", "path", server.url("/docs/report.xlsx"), "fresh", "");
        assertEquals(2, server.requests.size());
    }

    @Test
    public void downloadFileErrors() throws Exception {
        assertEquals("缺少目标地址", call("/file/downloadFile", "path", "").getString("msg"));
        ReadableMap missing = call("/file/downloadFile", "path", server.url("/docs/gone.xlsx"));
        assertEquals(1, missing.getInt("code"));
        assertEquals("文件下载失败", missing.getString("msg"));
        assertFalse(new File(home.getExternalFilesDir(null), "gone.xlsx").exists());
    }

    @Test
    public void networkDownloadsAnswerOnTheMainLooperAndReportWhatWasWritten() throws Exception {
        // the fire-and-forget post closes its response, so its connection goes back to the pool
        Field field = Network.class.getDeclaredField("ms_client");
        field.setAccessible(true);
        if (field.get(null) != null) ((OkHttpClient) field.get(null)).connectionPool().evictAll();
        Network.getAsyncDoNothing(home, server.url("/docs/report.xlsx"), null);
        ConnectionPool pool = ((OkHttpClient) field.get(null)).connectionPool();
        for (int i = 0; i < 300 && pool.idleConnectionCount() == 0; i++) Thread.sleep(10);
        assertEquals(1, pool.idleConnectionCount());

        File to = new File(home.getFilesDir(), "r.xlsx");
        assertEquals(0, download(Network::getFile, server.url("/docs/report.xlsx"), to));
        assertArrayEquals(SHEET, Files.readAllBytes(to.toPath()));
        assertEquals(0, download(Network::downloadFile, server.url("/docs/report.xlsx"), to));
        // a target whose folder is missing: the temp file cannot be renamed there
        assertEquals(1, download(Network::getFile, server.url("/docs/report.xlsx"), new File(home.getFilesDir(), "gone/r.xlsx")));
        // an empty file is served chunked, without a Content-Length
        server.files.put("/docs/empty", new byte[0]);
        File none = new File(home.getFilesDir(), "none");
        assertEquals(Constant.ERROR_NETWORK_CODE, download(Network::downloadFile, server.url("/docs/empty"), none));
        assertFalse(none.exists());
    }

    private interface Download {
        void start(Context context, String url, String to, FinishListener<Object> finish, ProgressListener<Object> progress);
    }

    /** The finish code of a download into to, asserting that every callback ran on the main looper. */
    private int download(Download download, String url, File to) throws InterruptedException {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        List<String> offMain = new CopyOnWriteArrayList<>();
        Thread main = Thread.currentThread();
        download.start(home, url, to.getPath(), (code, msg, data) -> {
            if (Thread.currentThread() != main) offMain.add("finish " + code);
            codes.add(code);
        }, (count, total, data) -> {
            if (Thread.currentThread() != main) offMain.add("progress " + count);
        });
        for (int i = 0; i < 1000 && codes.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(), offMain);
        return codes.get(0);
    }

    @Test
    public void shareFileDownloadsAndHandsItToWeChatsShareScreen() throws Exception {
        JsApi.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        server.files.put("/img/p.png", MediaFixtures.jpeg(8, 8));
        assertEquals(0, call("/file/shareFile", "url", server.url("/img/p.png?v=2"), "fileName", "").getInt("code"));
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        assertEquals("image/*", share.getType());
        assertSharedBytes(MediaFixtures.jpeg(8, 8), share.getParcelableExtra(Intent.EXTRA_STREAM));

        call("/file/shareFile", "url", server.url("/docs/report.xlsx"), "fileName", "月报.xlsx");
        share = shadowOf(home).getNextStartedActivity();
        assertEquals("*/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.getPath().endsWith("/月报.xlsx"));
        assertSharedBytes(SHEET, stream);

        assertEquals("缺少目标地址", call("/file/shareFile", "url", "").getString("msg"));
    }

    @Test
    public void shareFileAsksForStorageDeniedAnswersCode1GrantedShares() throws Exception {
        List<ReadableMap> answers = JsApi.post("/file/shareFile", "url", server.url("/docs/report.xlsx"));
        assertEquals(Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION, shadowOf(home).getLastRequestedPermission().requestCode);
        JsApi.answerPermissions(home, false);
        assertEquals("分享文件需要读取存储权限", JsApi.answer(answers).getString("msg"));

        answers = JsApi.post("/file/shareFile", "url", server.url("/docs/report.xlsx"));
        JsApi.answerPermissions(home, true);
        assertEquals(0, JsApi.answer(answers).getInt("code"));
        assertEquals(Intent.ACTION_SEND, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void showExcelAndShowFileOpenTheViewerThroughTheFetchBlobProvider() throws Exception {
        JsApi.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertEquals(0, call("/file/showExcel", "path", server.url("/docs/report.xlsx")).getInt("code"));
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        assertEquals("com.calledor.cps.fileprovider", view.getData().getAuthority());
        assertSharedBytes(SHEET, view.getData());

        File local = new File(home.getExternalFilesDir(null), "report.xlsx");
        assertEquals("打开了文件", call("/file/showFile", "filePath", local.getPath()).getString("msg"));
        assertEquals(view.getData(), shadowOf(home).getNextStartedActivity().getData());
        ReadableMap missing = call("/file/showFile", "filePath", local.getPath() + ".gone");
        assertEquals(1, missing.getInt("code"));
        assertEquals("文件不存在", missing.getString("msg"));
    }

    @Test
    public void showExcelAsksForStorageDeniedAnswersCode1GrantedOpens() throws Exception {
        List<ReadableMap> answers = JsApi.post("/file/showExcel", "path", server.url("/docs/report.xlsx"));
        assertEquals(Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL, shadowOf(home).getLastRequestedPermission().requestCode);
        JsApi.answerPermissions(home, false);
        assertEquals(1, JsApi.answer(answers).getInt("code"));

        answers = JsApi.post("/file/showExcel", "path", server.url("/docs/report.xlsx"));
        JsApi.answerPermissions(home, true);
        assertEquals(0, JsApi.answer(answers).getInt("code"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void showExcelStillAnswersAfterTheSettingsScreenOrWithNoAppToOpenIt() throws Exception {
        List<ReadableMap> answers = JsApi.post("/file/showExcel", "path", server.url("/docs/report.xlsx"));
        shadowOf(home).callOnActivityResult(Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL, Activity.RESULT_CANCELED, null);
        JsApi.answerPermissions(home, false); // asked again, and denied
        assertEquals(1, JsApi.answer(answers).getInt("code"));

        JsApi.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        shadowOf(home.getApplication()).checkActivities(true); // no app here opens a sheet
        assertEquals("异常报错", call("/file/showExcel", "path", server.url("/docs/report.xlsx")).getString("msg"));
    }

    /** Reads the shared uri as the receiving app would. */
    private void assertSharedBytes(byte[] expected, Uri uri) throws Exception {
        try (InputStream in = home.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(expected, in.readAllBytes());
        }
    }
}
