/*
 * Checks the log upload path: Logger.Companion.i, w and e queue entries, a timer fires after 10 s,
 * and the batch is written under files/logs and POSTed to a loopback HttpServer set as cps.server.
 * RxJava's computation and new-thread schedulers are both redirected to one TestScheduler, so a
 * test advances that clock by hand and then idles the main looper where the timer's action runs.
 * The server puts each POST body on a blocking queue and answers with the status and body set by
 * answer, letting a test make an upload fail and watch its batch stay in the stored index
 * (getIdxs) until a later init succeeds. One test also checks the timeouts of HttpHelper's shared
 * client.
 */
package com.calledor.cps.tracking.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calledor.cps.lib_common.utils.FileUtils;
import com.calledor.cps.lib_net.core.HttpHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import okhttp3.OkHttpClient;

/**
 * The app's log upload, started by MainApplication: Logger.i/w/e → after 10 s (on a test clock)
 * the batch is saved and POSTed to a local server standing in for the log server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * Success reply: errCode 0 clears a batch, while errCode 1 keeps it even under HTTP 200.
     */
    private static final String OK = "{\"errCode\":0,\"errMsg\":\"\"}";
    /**
     * Bodies of received POSTs in arrival order; reportWith polls it with a deadline.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Virtual clock standing in for both schedulers; its time moves only on advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * volatile because the test thread writes status and reply while the server's handler thread
     * reads them.
     */
    private volatile int status;
    private volatile String reply;
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Logger's timer is static: one left pending by an earlier test in this JVM is dropped.
        Field timer = Logger.class.getDeclaredField("loggerTimer");
        timer.setAccessible(true);
        // The field is static, so the receiver passed is null.
        timer.set(null, null);
        // Every computation and new-thread scheduler that RxJava hands out becomes the test clock;
        // RxJavaPlugins.reset in tearDown undoes this.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> clock);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the log report path has a handler; HttpServer answers 404 for other paths.
        server.createContext("/go/SupportTools/logreport", ex -> {
            // The answer is taken before the test sees the post, so it can set the next one.
            int code = status;
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The whole request body is read before the response is sent.
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // Content length is the exact reply size; every reply used here is non-empty, so the
            // chunked case of 0 does not arise.
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // setProperty returns the earlier value, which tearDown puts back.
        previousServer = System.setProperty("cps.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private String previousServer;

    @After
    public void tearDown() {
        System.setProperty("cps.server", previousServer);
        // Restores the default scheduler handlers before the next test.
        RxJavaPlugins.reset();
        server.stop(0);
    }

    @Test
    public void logsArePostedAfterTenSecondsAndDeletedOnSuccess() throws Exception {
        // The reply is set before logging so the first POST receives it.
        answer(200, OK);
        Logger.Companion.i("info text");
        Logger.Companion.w("warn text");
        Logger.Companion.e("error text");
        // Levels appear as 1, 2 and 3 for i, w and e, each with a fixed prefix before the text;
        // the timer is advanced once because all three entries travel in one report.
        List<String> entries = reportWith("1 【APP运行日志】：info text", true);
        assertTrue(entries.contains("2 【APP运行日志】：warn text"));
        assertTrue(entries.contains("3 【APP运行日志】：error text"));

        // The index is cleared after the reply arrives, so this polls up to about 5 s (100 rounds
        // of 50 ms).
        for (int i = 0; i < 100 && !Logger.Companion.getIdxs(app).isEmpty(); i++) Thread.sleep(50);
        assertTrue(Logger.Companion.getIdxs(app).isEmpty());
        // The logs directory ends empty, so the batch file was deleted as well.
        assertEquals(0, new File(app.getFilesDir(), "logs").list().length);
    }

    @Test
    public void aFailedReplyKeepsTheBatchForTheNextInit() throws Exception {
        // HTTP 200 with errCode 1 counts as a failed upload.
        answer(200, "{\"errCode\":1,\"errMsg\":\"busy\"}");
        Logger.Companion.e("kept text");
        reportWith("3 【APP运行日志】：kept text", true);
        // The stored batch file is named log_ followed by its index key.
        File batch = new File(app.getFilesDir(), "logs").listFiles()[0];
        String key = batch.getName().substring("log_".length());
        assertTrue(Logger.Companion.getIdxs(app).contains(key));

        // A 500 also fails; init resends stored batches without the timer, hence false.
        answer(500, "{}");
        Logger.init(app);
        reportWith("3 【APP运行日志】：kept text", false);

        answer(200, OK);
        // This time the upload succeeds, after which the key leaves the index and the file is
        // removed.
        Logger.init(app);
        reportWith("3 【APP运行日志】：kept text", false);
        for (int i = 0; i < 100 && Logger.Companion.getIdxs(app).contains(key); i++) Thread.sleep(50);
        assertFalse(Logger.Companion.getIdxs(app).contains(key));
        assertFalse(batch.exists());
    }

    @Test
    public void aCorruptOrUnreadableStoredBatchDoesNotStopTheReport() throws Exception {
        File logs = new File(app.getFilesDir(), "logs");
        // A directory stands where a batch file is expected, and a file is cut off mid-JSON; both
        // are listed in the index.
        assertTrue(new File(logs, "log_dir").mkdirs());
        Files.writeString(new File(logs, "log_cut").toPath(), "[{\"logLevel\":");
        ArrayList<String> idxs = Logger.Companion.getIdxs(app);
        idxs.add("dir");
        idxs.add("cut");
        Logger.Companion.setIdxs(app, idxs);
        // read answers null for the directory, and save answers false for a name whose
        // subdirectory is absent.
        assertNull(FileUtils.INSTANCE.read(app, "/logs/log_dir"));
        assertFalse(FileUtils.INSTANCE.save(app, "/logs", "no/such/dir", "x"));

        answer(200, OK);
        // A fresh entry still reaches the server despite the damaged batches.
        Logger.Companion.e("after damage");
        reportWith("3 【APP运行日志】：after damage", true);
    }

    @Test
    public void theSharedClientTakesTheSetTimeouts() {
        // Builder setters take effect on the next init: a read timeout of 16 s reads back as 16000
        // ms. The test then sets 15 and calls init again before it ends.
        new HttpHelper.Builder().setReadTimeout(16);
        HttpHelper.Companion.init();
        assertEquals(16_000, ((OkHttpClient) HttpHelper.Companion.getRetrofit().callFactory()).readTimeoutMillis());
        new HttpHelper.Builder().setReadTimeout(15);
        HttpHelper.Companion.init();
    }

    private void answer(int code, String body) {
        // Read by the handler on the next request.
        status = code;
        reply = body;
    }

    /**
     * The entries of the first report that holds the entry, waiting up to 10 s; with timer, the
     * timer's 10 s pass on the test clock first and its action runs on the main looper. A report
     * of earlier batches in this JVM that comes in between is passed over.
     */
    private List<String> reportWith(String entry, boolean timer) throws InterruptedException {
        if (timer) {
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One deadline for the whole wait, so skipped reports do not extend it.
        long end = System.currentTimeMillis() + 10_000;
        // poll returns null once the deadline passes, which ends the loop and leads to the failure
        // below.
        for (String body; (body = posts.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            List<String> entries = entries(body);
            // Reports of earlier batches are passed over until one holds the entry.
            if (entries.contains(entry)) return entries;
        }
        throw new AssertionError("no log report with " + entry + " reached the server");
    }

    /** Each POSTed entry as "level content". */
    private static List<String> entries(String body) {
        assertNotNull("no log report reached the server", body);
        List<String> entries = new ArrayList<>();
        // The body is a JSON array of objects with a numeric logLevel and a string content.
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            entries.add(e.getAsJsonObject().get("logLevel").getAsInt() + " "
                    + e.getAsJsonObject().get("content").getAsString());
        }
        return entries;
    }
}
