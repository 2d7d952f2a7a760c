/*
 * Drives HomePageInfo.requestSetting, HomePageInfo.init and VersionUpdateInfo.checkShouldUpdate
 * against an in-process HttpServer on a free loopback port, whose address becomes the cps.server
 * system property for each test. The server records each request's headers and query by path and
 * answers from the replies map, so a test loads replies before a call and inspects requests and
 * queries after it. finish turns the listener-based calls into a plain {code, message, data}
 * result by idling the Robolectric main looper until the listener fires. Asserts then check the
 * parsed setting, the image cache files and the stored reply.
 */
package com.calledor.cps.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;

import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.lib_common.utils.Store;
import com.calledor.cps.util.FinishListener;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HomePageInfo's start settings and VersionUpdateInfo's version check against a local server
 * standing in for theirs (the cps.server setting).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerInfoTest {
    /**
     * Body served for any path ending in .jpg, whatever its query; the home-page test compares the
     * cached image file byte for byte against it.
     */
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
    /**
     * Reply bodies keyed by request path; these maps are concurrent because the server's handler
     * thread and the test thread both touch them.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Headers of the latest request per path: a repeat request overwrites the entry, and clearing
     * the map lets a test check that a path was not requested again.
     */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();
    /**
     * Query of the latest request per path, passed through String.valueOf so a request without a
     * query stores the text "null" (ConcurrentHashMap refuses null values).
     */
    private final Map<String, String> queries = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: it records the request, then answers.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.put(path, ex.getRequestHeaders());
            queries.put(path, String.valueOf(ex.getRequestURI().getQuery()));
            // A .jpg path always gets IMAGE; any other path gets its registered reply or an empty
            // body.
            byte[] out = path.endsWith(".jpg") ? IMAGE : replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // Status is 200 for images or registered paths and 404 otherwise; a length of -1 tells
            // HttpServer there is no body, since 0 would mean chunked encoding. Example: an
            // unregistered /missing.png gets 404 with length -1.
            ex.sendResponseHeaders(path.endsWith(".jpg") || replies.containsKey(path) ? 200 : 404, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Loopback base address with the chosen port, used as the cps.server setting and to build
        // image addresses that the code under test fetches.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setProperty returns the earlier value, kept so tearDown can put it back.
        previousServer = System.setProperty("cps.server", base);
    }

    private String previousServer;

    @After
    public void tearDown() {
        System.setProperty("cps.server", previousServer);
        // Delay 0 stops the server at once without waiting for exchanges in flight.
        server.stop(0);
    }

    @Test
    public void homePageSettingIsFetchedParsedCachedAndReadBack() throws Exception {
        String image = base + "/start.jpg?v=1";
        // end_time is an hour past now in seconds, so the image is current; beg_time is sent as
        // the string "100" yet read back as the int 100, while launch_icon's times are plain
        // numbers.
        String json = "{\"code\":0,\"data\":{\"startUpImages\":{\"image\":\"" + image + "\",\"url\":\"https://ad.example/\","
                + "\"duration\":3,\"beg_time\":\"100\",\"end_time\":" + (System.currentTimeMillis() / 1000 + 3600) + "},"
                + "\"domainWhiteList\":[\"a.example\",\"b.example\"],\"phoneStateRate\":30,"
                + "\"launch_icon\":{\"key\":\"spring\",\"beg_time\":200,\"end_time\":300}}}";
        replies.put("/app/getStartPicture", json);
        // The cookie is set for the endpoint before the call, and the test later expects it in the
        // request's Cookie header.
        CookieManager.getInstance().setCookie(base + "/app/getStartPicture", "sid=42");

        // A successful fetch answers code 0, an empty message and null data.
        assertArrayEquals(new Object[] {0, "", null}, finish(l -> HomePageInfo.requestSetting(app, l)));
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        assertEquals(image, setting.m_advSetting.m_image);
        assertEquals("https://ad.example/", setting.m_advSetting.m_url);
        assertEquals(3, setting.m_advSetting.m_duration);
        assertEquals(100, setting.m_advSetting.m_begTime);
        assertEquals(Arrays.asList("a.example", "b.example"), setting.m_domainWhiteListSetting);
        assertEquals(30, setting.m_phoneStateRate);
        assertEquals("spring", setting.m_iconSetting.m_key);
        assertEquals(200, setting.m_iconSetting.m_begTime);
        assertEquals(300, setting.m_iconSetting.m_endTime);
        // Headers of the setting request: the cookie must arrive, and the User-Agent must contain
        // the app's UA token followed by a slash.
        Headers sent = requests.get("/app/getStartPicture");
        assertEquals("sid=42", sent.getFirst("Cookie"));
        assertTrue(sent.getFirst("User-Agent").contains(Constant.XYS_UA + "/"));
        // the start image is cached under the app's files, the reply is stored
        File[] cached = app.getFilesDir().listFiles((dir, name) -> name.startsWith("img_"));
        // Exactly one img_ file means the single start image was downloaded once into the files
        // directory.
        assertEquals(1, cached.length);
        assertArrayEquals(IMAGE, Files.readAllBytes(cached[0].toPath()));
        // The raw reply JSON is stored verbatim under the cache key, which init reads back below.
        assertEquals(json, Store.get(app, Constant.STORE_HOME_PAGE_SETTING_CACHE));

        // the next start reads the stored reply; the cached image is not fetched again
        requests.clear();
        // init rebuilds the setting from the stored reply, so getSetting returns a new object with
        // equal values.
        HomePageInfo.init(app);
        assertTrue(setting != HomePageInfo.getSetting());
        assertEquals(image, HomePageInfo.getSetting().m_advSetting.m_image);
        assertEquals(Arrays.asList("a.example", "b.example"), HomePageInfo.getSetting().m_domainWhiteListSetting);
        // requests was cleared just before, so any image fetch that init posts would show up after
        // this idle.
        idle();
        assertNull(requests.get("/start.jpg"));
    }

    @Test
    public void homePageDefaultsErrorRepliesExpiredAndMissingImages() throws Exception {
        // init before any successful fetch gives the defaults: empty image and key, empty white
        // list.
        HomePageInfo.init(app);
        HomePageInfo.Setting defaults = HomePageInfo.getSetting();
        assertEquals("", defaults.m_advSetting.m_image);
        assertTrue(defaults.m_domainWhiteListSetting.isEmpty());
        assertEquals("", defaults.m_iconSetting.m_key);

        // an error reply is answered as done, and changes and stores nothing
        replies.put("/app/getStartPicture", "{\"code\":1,\"msg\":\"busy\"}");
        // code 1 is a server error, yet the listener still gets 0: error replies are reported as
        // done.
        assertArrayEquals(new Object[] {0, "", null}, finish(l -> HomePageInfo.requestSetting(app, l)));
        // assertSame shows the setting object was not replaced.
        assertSame(defaults, HomePageInfo.getSetting());
        // Nothing was stored under the cache key.
        assertEquals("", Store.get(app, Constant.STORE_HOME_PAGE_SETTING_CACHE));

        // an expired start image is dropped and not fetched
        replies.put("/app/getStartPicture", "{\"code\":0,\"data\":{\"startUpImages\":{\"image\":\"" + base
                + "/old.jpg\",\"url\":\"\",\"duration\":3,\"beg_time\":1,\"end_time\":2},\"phoneStateRate\":\"x\"}}");
        // end_time 2 is long past, so the image is dropped; phoneStateRate "x" is not a number and
        // is read as 0.
        assertArrayEquals(new Object[] {0, "", null}, finish(l -> HomePageInfo.requestSetting(app, l)));
        assertEquals("", HomePageInfo.getSetting().m_advSetting.m_image);
        assertEquals(0, HomePageInfo.getSetting().m_phoneStateRate);
        // The expired image is not fetched at all, not merely discarded after download.
        assertNull(requests.get("/old.jpg"));

        // a reply without start images keeps its white list and rate
        replies.put("/app/getStartPicture", "{\"code\":0,\"data\":{\"domainWhiteList\":[\"x.example\"],\"phoneStateRate\":9}}");
        // Without a startUpImages object the image stays empty, while the white list and rate are
        // still taken.
        assertArrayEquals(new Object[] {0, "", null}, finish(l -> HomePageInfo.requestSetting(app, l)));
        assertEquals("", HomePageInfo.getSetting().m_advSetting.m_image);
        assertEquals(Arrays.asList("x.example"), HomePageInfo.getSetting().m_domainWhiteListSetting);
        assertEquals(9, HomePageInfo.getSetting().m_phoneStateRate);

        // a long start image address still gets its cache file
        replies.put("/app/getStartPicture", "{\"code\":0,\"data\":{\"startUpImages\":{\"image\":\"" + base
                + "/long.jpg?v=" + "1".repeat(200) + "\",\"url\":\"\",\"duration\":3,\"beg_time\":1,\"end_time\":9999999999}}}");
        // The image is served because its path ends in .jpg; the call must still answer 0 when a
        // 200-digit query makes the address long. end_time 9999999999 seconds lies far in the
        // future.
        assertArrayEquals(new Object[] {0, "", null}, finish(l -> HomePageInfo.requestSetting(app, l)));

        // a start image the server lacks: its failure is answered
        replies.put("/app/getStartPicture", "{\"code\":0,\"data\":{\"startUpImages\":{\"image\":\"" + base
                + "/missing.png\",\"url\":\"\",\"duration\":3,\"beg_time\":1,\"end_time\":9999999999}}}");
        // /missing.png is not .jpg and has no reply, so the server answers 404 with no body and
        // the call answers code 1.
        assertEquals(1, finish(l -> HomePageInfo.requestSetting(app, l))[0]);
    }

    @Test
    public void versionCheckAnswersTheUpdateInfo() {
        // type, tip and androidDownloadUrl map to the UpdateInfo getters checked below.
        replies.put("/app/getversion", "{\"code\":0,\"data\":{\"type\":2,\"tip\":\"新版本\",\"androidDownloadUrl\":\"https://dl.example/app.apk\"}}");
        // The true argument is expected to show up in the query as launch=1.
        Object[] got = finish(l -> VersionUpdateInfo.checkShouldUpdate(app, true, l));
        assertEquals(0, got[0]);
        VersionUpdateInfo.UpdateInfo info = (VersionUpdateInfo.UpdateInfo) got[2];
        assertEquals(2, info.getType());
        assertEquals("新版本", info.getTip());
        assertEquals("https://dl.example/app.apk", info.getDownloadUrl());
        String query = queries.get("/app/getversion");
        // The query is also the assertion message, so a failure shows what was sent.
        assertTrue(query, query.contains("platform=android") && query.contains("version=1.0.0") && query.contains("launch=1"));
    }

    @Test
    public void versionCheckErrors() {
        // code 0 with data lacking tip and download address is a parse failure: code 1, the fixed
        // message and null data.
        replies.put("/app/getversion", "{\"code\":0,\"data\":{\"type\":2}}");
        assertArrayEquals(new Object[] {1, "解析版本更新接口数据失败", null}, finish(l -> VersionUpdateInfo.checkShouldUpdate(app, false, l)));
        // A non-zero code gets the same answer as an incomplete body.
        replies.put("/app/getversion", "{\"code\":3,\"msg\":\"no\"}");
        assertArrayEquals(new Object[] {1, "解析版本更新接口数据失败", null}, finish(l -> VersionUpdateInfo.checkShouldUpdate(app, false, l)));
        // a transport error is passed through
        server.stop(0);
        Object[] got = finish(l -> VersionUpdateInfo.checkShouldUpdate(app, false, l));
        assertEquals(Constant.ERROR_NETWORK_CODE, got[0]);
        assertEquals("获取" + base + "/app/getversion数据失败", got[1]);
    }

    /**
     * FinishListener is used raw, so the lambda in finish takes untyped code, message and data.
     */
    @SuppressWarnings("rawtypes")
    private interface Call {
        void run(FinishListener listener);
    }

    /** Runs the call and the main looper until its listener answers: {code, message, data}. */
    private static Object[] finish(Call call) {
        // One-element array so the lambda can store the result, since captured locals must be
        // effectively final.
        Object[][] got = {null};
        call.run((code, message, data) -> got[0] = new Object[] {code, message, data});
        // At most 500 rounds of idle, each sleeping 20 ms: about 10 s before returning null, which
        // the callers' asserts then reject.
        for (int i = 0; i < 500 && got[0] == null; i++) idle();
        return got[0];
    }

    private static void idle() {
        // Runs the main-looper tasks posted so far, where the listener may be called.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The pause gives the HTTP client's background threads time between idles.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
