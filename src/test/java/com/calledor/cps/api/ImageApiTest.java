package com.calledor.cps.api;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.calledor.cps.api.ApiModuleCall.answer;
import static com.calledor.cps.api.ApiModuleCall.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.calledor.cps.lib_common.Constant;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.meldara.camera.MclCameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** "/image": the gallery, the camera, the portrait screen and saving to the gallery, called as RN JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class ImageApiTest {
    private static final String[] ALBUM = {"album"};
    private ApiModuleCall js;
    private ApiModuleCall.Server server;

    @Before
    public void start() throws Exception {
        ApiModuleCall.mountStorage();
        js = new ApiModuleCall();
        server = new ApiModuleCall.Server();
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L); // the gallery opens on a tap, not a double tap
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void albumOpensTheGalleryAndAnswersItsPicksAsPathsOrJpegDataUris() throws Exception {
        js.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        List<ReadableMap> answers = js.post("/image/preview", "sourceType", ALBUM, "count", "2", "format", "url");
        IntentForResult gallery = js.started();
        assertEquals(PictureSelectorActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(Constant.INTENT_REQUEST_IMAGE, gallery.requestCode);
        File a = picture("a.jpg"), b = picture("b.jpg");
        js.result(gallery, RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media(a), media(b)))));
        ReadableMap paths = answer(answers);
        assertEquals(0, paths.getInt("code"));
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), ((JavaOnlyArray) paths.getArray("data")).toArrayList());

        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        answers = js.post("/image/preview", "sourceType", ALBUM, "multi", "0");
        js.result(js.started(), RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media(a)))));
        assertJpegDataUri(answer(answers).getArray("data").getString(0));
    }

    @Test
    public void cameraTakesAPhotoOrAVideoIntoTheFileProvidersUri() throws Exception {
        js.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        List<ReadableMap> answers = js.post("/image/preview", "sourceType", new String[]{"camera"});
        IntentForResult capture = js.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(Constant.INTENT_REQUEST_IMAGE_CAMERA, capture.requestCode);
        cameraWrites(capture, jpeg(64, 48));
        js.result(capture, RESULT_OK, null);
        assertJpegDataUri(answer(answers).getArray("data").getString(0));

        answers = js.post("/image/preview", "sourceType", new String[]{"camera"}, "accept", "video/mp4");
        capture = js.started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        cameraWrites(capture, video);
        js.result(capture, RESULT_OK, null);
        assertArrayEquals(video, Files.readAllBytes(new File(answer(answers).getArray("data").getString(0)).toPath()));
    }

    @Test
    public void aSecondCallWhileOneWaitsAndACancelAnswerCode1() {
        js.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        List<ReadableMap> answers = js.post("/image/preview", "sourceType", ALBUM);
        ReadableMap second = js.call("/image/preview", "sourceType", ALBUM);
        assertEquals(1, second.getInt("code"));
        assertEquals("正在查看图片中", second.getString("msg"));

        js.result(js.started(), RESULT_CANCELED, null);
        assertEquals(1, answer(answers).getInt("code"));
        assertEquals("用户取消查看图片", answers.get(0).getString("msg"));
    }

    @Test
    public void storagePermissionDeniedAnswers80001AndGrantedGoesOnToTheGallery() {
        List<ReadableMap> answers = js.post("/image/preview", "sourceType", ALBUM);
        assertEquals(Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION, js.permissionsAnswered(false));
        assertEquals(1, answer(answers).getInt("code"));
        assertTrue(answers.get(0).getString("errorData").contains("\"error_code\":80001"));

        answers = js.post("/image/preview", "sourceType", ALBUM);
        js.permissionsAnswered(true);
        assertEquals(PictureSelectorActivity.class.getName(), js.started().intent.getComponent().getClassName());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void guideShootOpensThePortraitScreenAndAnswersItsPhotoAsBase64() throws Exception {
        js.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        List<ReadableMap> answers = js.post("/image/guideShoot", "type", "face");
        IntentForResult camera = js.started();
        assertEquals(MclCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        js.result(camera, RESULT_OK, new Intent().putExtra(MclCameraActivity.RESULT_PATH, picture("face.jpg").getPath()));
        assertEquals(0, answer(answers).getInt("code"));
        assertJpegDataUri(answers.get(0).getString("data"));

        answers = js.post("/image/guideShoot", "type", "face");
        js.result(js.started(), RESULT_CANCELED, new Intent().putExtra(MclCameraActivity.RESULT_ERROR, "取消拍照"));
        assertEquals(1, answer(answers).getInt("code"));
    }

    @Test
    public void storageSavesAnImageFromAUrlOrADataUriToTheGallery() throws Exception {
        js.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        byte[] jpeg = jpeg(40, 30);
        server.files.put("/p.jpg", jpeg);
        ReadableMap answer = js.call("/image/storage", "src", server.url("/p.jpg"), "referer", "https://m.example.com/");
        assertEquals(0, answer.getInt("code"));
        assertEquals("保存成功", answer.getString("msg"));
        assertEquals("https://m.example.com/", server.requests.get(0).getFirst("Referer"));
        ApiModuleCall.GalleryItem saved = ApiModuleCall.gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals("image/jpeg", saved.mimeType);
        assertEquals("Pictures", saved.folder);
        assertEquals(0xd8ff, (saved.bytes[0] & 0xff) | (saved.bytes[1] & 0xff) << 8);

        String dataUri = "data:image/png;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
        assertEquals("保存成功", js.call("/image/storage", "src", dataUri).getString("msg"));
        assertEquals(2, ApiModuleCall.gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());

        assertEquals("参数错误", js.call("/image/storage", "src", "").getString("msg"));
        ReadableMap bad = js.call("/image/storage", "src", "ftp://example.com/p.jpg");
        assertEquals(1001, bad.getInt("code"));
        assertEquals("图片链接非法", bad.getString("msg"));
    }

    private File picture(String name) throws Exception {
        File file = new File(js.home.getFilesDir(), name);
        Files.write(file.toPath(), jpeg(64, 48));
        return file;
    }

    private static LocalMedia media(File file) {
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        media.setMimeType("image/jpeg");
        return media;
    }

    /** What the camera app does with the uri it was given: writes its photo or video there. */
    private void cameraWrites(IntentForResult capture, byte[] bytes) throws Exception {
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calledor.cps.fileProvider", output.getAuthority());
        try (OutputStream out = js.home.getContentResolver().openOutputStream(output)) {
            out.write(bytes);
        }
    }

    private static void assertJpegDataUri(String uri) {
        assertTrue(uri, uri.startsWith("data:image/jpg;base64,"));
        byte[] bytes = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
        assertEquals(0xd8ff, (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
    }
}
