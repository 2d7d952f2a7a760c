package com.calledor.cps.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.calledor.cps.HomeActivity;
import com.calledor.cps.MainApplication;
import com.calledor.cps.rn.RNCApiModule;
import com.calledor.cps.rn.RNRootViewPreLoader;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Calls the "ApiModule" native module as RN JS does: HomeActivity started as the app starts it,
 * the module taken from MainApplication's React host, postMessage(type, data, callback). What the
 * callback gets is the answer JS gets. Activity and permission results go back through
 * HomeActivity as Android hands them over.
 */
public final class ApiModuleCall {
    public final HomeActivity home;
    private final RNCApiModule module;

    public ApiModuleCall() {
        RNRootViewPreLoader.detachView(HomeActivity.MAIN_COMPONENT_NAME); // no root view of an earlier test's app
        // androidx's FileProvider keeps each authority's folders in a static map: this test's app has new ones
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        module = MainApplication.getApplication().getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(RNCApiModule.class);
    }

    /**
     * Posts type with data from key, value pairs (a String[] value is a JS array); the returned
     * list gets each answer, now or later.
     */
    public List<ReadableMap> post(String type, Object... keyValues) {
        JavaOnlyMap data = new JavaOnlyMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof String[]) {
                JavaOnlyArray array = new JavaOnlyArray();
                for (String item : (String[]) value) {
                    array.pushString(item);
                }
                data.putArray((String) keyValues[i], array);
            } else {
                data.putString((String) keyValues[i], (String) value);
            }
        }
        List<ReadableMap> answers = new ArrayList<>();
        module.postMessage(type, data, args -> answers.add((ReadableMap) args[0]));
        idle();
        return answers;
    }

    /** Posts and waits for the one answer. */
    public ReadableMap call(String type, Object... keyValues) {
        return answer(post(type, keyValues));
    }

    /** Waits (running the main looper) for the first answer, which work on other threads may bring. */
    public static ReadableMap answer(List<ReadableMap> answers) {
        waitUntil(() -> !answers.isEmpty());
        assertEquals("answers " + answers, 1, answers.size());
        return answers.get(0);
    }

    /** The activity the app last started for a result. */
    public ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertTrue("nothing started", started != null);
        return started;
    }

    /** Hands the started activity's result to HomeActivity as Android does. */
    public void result(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(home).receiveResult(started.intent, resultCode, data);
        idle();
    }

    /** Answers the app's last permission request, all granted or all denied; returns its request code. */
    public int permissionsAnswered(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            grant(request.requestedPermissions);
        }
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return request.requestCode;
    }

    public void grant(String... permissions) {
        shadowOf(home.getApplication()).grantPermissions(permissions);
    }

    /** External storage mounted with 1 GB free, as on a phone (the host has neither). */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    /** What the gallery (the host's media store) holds in a table, e.g. MediaStore.Video.Media.EXTERNAL_CONTENT_URI. */
    public static List<GalleryItem> gallery(Uri table) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<GalleryItem> items = new ArrayList<>();
        try (Cursor row = resolver.query(table, null, null, null, null)) {
            while (row.moveToNext()) {
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(table, row.getLong(row.getColumnIndexOrThrow(BaseColumns._ID))))) {
                    items.add(new GalleryItem(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)),
                            row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)), in.readAllBytes()));
                }
            }
        }
        return items;
    }

    public static final class GalleryItem {
        public final String mimeType, folder;
        public final byte[] bytes;

        GalleryItem(String mimeType, String folder, byte[] bytes) {
            this.mimeType = mimeType;
            this.folder = folder;
            this.bytes = bytes;
        }
    }

    /** A JPEG of w × h pixels. */
    public static byte[] jpeg(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** A local HTTP server (127.0.0.1) answering each path put in files with its bytes, 404 otherwise. */
    public static final class Server {
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /** The headers of each request, in order. */
        public final List<Headers> requests = new CopyOnWriteArrayList<>();
        private final HttpServer http;

        public Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                requests.add(exchange.getRequestHeaders());
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        public void stop() {
            http.stop(0);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done (10 s at most), for work on other threads. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
