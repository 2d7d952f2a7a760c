/*
 * Exercises "/video/storage" from the JS side, with MediaFixtures providing mounted storage, a
 * gallery to read back and an HTTP server serving the video bytes. With both storage permissions
 * granted, a reachable URL is downloaded and saved to the gallery. Empty, file: and missing
 * sources answer with the codes and messages checked below. Without the permissions the call gives
 * no answer and requests them.
 */
package com.calledor.cps.api;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import com.calledor.cps.HomeActivity;
import com.calledor.cps.lib_common.Constant;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "/video/storage", called as RN JS calls it. */
@RunWith(RobolectricTestRunner.class)
public class VideoApiTest {
    private HomeActivity home;
    private MediaFixtures.Server server;

    @Before
    public void start() throws Exception {
        // Each test gets freshly mounted storage and its own server; stop() closes the server
        // afterwards.
        MediaFixtures.mountStorage();
        home = JsApi.startHome();
        server = new MediaFixtures.Server();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void storageDownloadsTheVideoAndSavesItToTheGallery() throws Exception {
        JsApi.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Twelve bytes shaped as an MP4 ftyp box. The gallery entry must hold them byte for byte.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        server.files.put("/v.mp4", video);
        ReadableMap answer = call("/video/storage", "src", server.url("/v.mp4"));
        assertAnswer(0, "保存成功", answer);
        assertTrue(answer.isNull("data"));
        // The saved item is the first row under the external video URI, typed video/mp4 and placed
        // in Movies.
        MediaFixtures.GalleryItem saved = MediaFixtures.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals("video/mp4", saved.mimeType);
        assertEquals("Movies", saved.folder);
        assertArrayEquals(video, saved.bytes);
    }

    @Test
    public void badSourcesAnswerAsTheCodeChecksThem() throws Exception {
        JsApi.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertAnswer(1, "参数错误", call("/video/storage", "src", ""));
        assertAnswer(1001, "视频链接非法", call("/video/storage", "src", "file:///sdcard/v.mp4"));
        ReadableMap missing = call("/video/storage", "src", server.url("/none.mp4"));
        assertEquals(1, missing.getInt("code"));
        // A 404 answers code 1 with a message that ends with the HTTP status.
        assertTrue(missing.getString("msg"), missing.getString("msg").endsWith("状态码为：404"));
    }

    @Test
    public void withoutStoragePermissionItIsAskedFor() {
        // post, not call, because no answer comes while the permission request is pending. The
        // request carries the app's video-storage request code.
        assertTrue(JsApi.post("/video/storage", "src", server.url("/v.mp4")).isEmpty());
        assertEquals(Constant.INTENT_REQUEST_VIDEO_STORAGE_PERMISSION, shadowOf(home).getLastRequestedPermission().requestCode);
    }
}
