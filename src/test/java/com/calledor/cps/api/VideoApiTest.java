package com.calledor.cps.api;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import com.calledor.cps.lib_common.Constant;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** "/video/storage", called as RN JS calls it. */
@RunWith(RobolectricTestRunner.class)
public class VideoApiTest {
    private ApiModuleCall js;
    private ApiModuleCall.Server server;

    @Before
    public void start() throws Exception {
        ApiModuleCall.mountStorage();
        js = new ApiModuleCall();
        server = new ApiModuleCall.Server();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void storageDownloadsTheVideoAndSavesItToTheGallery() throws Exception {
        js.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        server.files.put("/v.mp4", video);
        ReadableMap answer = js.call("/video/storage", "src", server.url("/v.mp4"));
        assertEquals(0, answer.getInt("code"));
        assertEquals("保存成功", answer.getString("msg"));
        assertTrue(answer.isNull("data"));

        ApiModuleCall.GalleryItem saved = ApiModuleCall.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals("video/mp4", saved.mimeType);
        assertEquals("Movies", saved.folder);
        assertArrayEquals(video, saved.bytes);
    }

    @Test
    public void badSourcesAnswerAsTheCodeChecksThem() {
        js.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertEquals("参数错误", js.call("/video/storage", "src", "").getString("msg"));
        ReadableMap notHttp = js.call("/video/storage", "src", "file:///sdcard/v.mp4");
        assertEquals(1001, notHttp.getInt("code"));
        assertEquals("视频链接非法", notHttp.getString("msg"));
        ReadableMap missing = js.call("/video/storage", "src", server.url("/none.mp4"));
        assertEquals(1, missing.getInt("code"));
        assertTrue(missing.getString("msg"), missing.getString("msg").endsWith("状态码为：404"));
    }

    @Test
    public void withoutStoragePermissionItIsAskedFor() {
        List<ReadableMap> answers = js.post("/video/storage", "src", server.url("/v.mp4"));
        assertEquals(Constant.INTENT_REQUEST_VIDEO_STORAGE_PERMISSION, shadowOf(js.home).getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());
    }
}
