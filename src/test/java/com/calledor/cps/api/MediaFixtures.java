/*
 * Test doubles for the Android file and media routes. mountStorage marks external storage mounted
 * and gives it free blocks through Robolectric's shadows. gallery reads back every row of a media
 * store table with its bytes, and jpeg and isJpeg make and recognise JPEG bytes. Server is a JDK
 * HTTP server on a free local port that serves byte arrays by path and records each request's
 * headers; callers create one, put files, build URLs with url and call stop when done.
 */
package com.calledor.cps.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** For the file and media apis' tests: the phone's storage and gallery, JPEG bytes, a local HTTP server. */
final class MediaFixtures {
    private MediaFixtures() {}

    /** External storage mounted with 1 GB free, as on a phone (the host has neither). */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available are all 262144 blocks, which with ShadowStatFs's 4096-byte
        // blocks is 1 GiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    /** What the gallery (the host's media store) holds in a table, e.g. MediaStore.Video.Media.EXTERNAL_CONTENT_URI. */
    static List<GalleryItem> gallery(Uri table) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<GalleryItem> items = new ArrayList<>();
        // A null projection returns every column, so MIME_TYPE and RELATIVE_PATH can be read by
        // name; items keep the cursor's row order.
        try (Cursor row = resolver.query(table, null, null, null, null)) {
            while (row.moveToNext()) {
                // Each row's content uri is the table uri with its _ID appended, and that uri
                // opens the stored bytes.
                Uri item = ContentUris.withAppendedId(table, row.getLong(row.getColumnIndexOrThrow(BaseColumns._ID)));
                try (InputStream in = resolver.openInputStream(item)) {
                    items.add(new GalleryItem(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)),
                            row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)), in.readAllBytes()));
                }
            }
        }
        return items;
    }

    /**
     * One media store row: its MIME type, its RELATIVE_PATH as folder, and the full bytes read
     * through its uri.
     */
    static final class GalleryItem {
        final String mimeType, folder;
        final byte[] bytes;

        GalleryItem(String mimeType, String folder, byte[] bytes) {
            this.mimeType = mimeType;
            this.folder = folder;
            this.bytes = bytes;
        }
    }

    /** A JPEG of w × h pixels. */
    static byte[] jpeg(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has every pixel zero, so the JPEG is all black; only its size
        // varies.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static boolean isJpeg(byte[] bytes) {
        // A JPEG starts with the start-of-image marker 0xFF 0xD8; each byte is masked with 0xff
        // because Java bytes are signed, and fewer than three bytes never count.
        return bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
    }

    /** A local HTTP server (127.0.0.1) answering each path put in files with its bytes, 404 otherwise. */
    static final class Server {
        /**
         * Keyed by request path such as "/p.jpg"; concurrent because the handler reads it on the
         * server's own thread while the test writes it.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /** The headers of each request, in order. */
        final List<Headers> requests = new CopyOnWriteArrayList<>();
        private final HttpServer http;

        Server() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0
            // takes the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                // Headers are recorded before the lookup, so requests answered with 404 are
                // counted too.
                requests.add(exchange.getRequestHeaders());
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 tells HttpExchange that no body follows, which the 404 case
                // needs.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                // Closing the exchange ends the response; without it the client would wait for
                // more of the body.
                exchange.close();
            });
            http.start();
        }

        String url(String path) {
            // The real port comes from the bound address, since the server was created on port 0.
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void stop() {
            // A delay of 0 stops the server at once, without waiting for exchanges still open.
            http.stop(0);
        }
    }
}
