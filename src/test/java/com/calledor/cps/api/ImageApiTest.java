/*
 * Drives the "/image" routes of the native API module under Robolectric as the JS side would, and
 * checks each answer's code, msg and data. Each test grants or withholds permissions, posts a
 * message through JsApi, then acts as the screen the app started for a result: the picker, the
 * system camera, the portrait camera or the settings screen. It hands a result code and intent
 * back to HomeActivity. Setup mounts storage, starts HomeActivity and a local HTTP server, and the
 * server is stopped after each test. The private helpers build picked media, write JPEGs under the
 * app's files directory and check JPEG data URIs.
 */
package com.calledor.cps.api;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.calledor.cps.api.JsApi.answer;
import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.grant;
import static com.calledor.cps.api.JsApi.post;
import static com.calledor.cps.api.JsApi.result;
import static com.calledor.cps.api.JsApi.started;
import static com.calledor.cps.api.MediaFixtures.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.provider.MediaStore;
import android.util.Base64;

import com.calledor.cps.HomeActivity;
import com.calledor.cps.lib_common.Constant;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.meldara.camera.MclCameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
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
    /**
     * JsApi.post turns a String[] value into a JavaOnlyArray, so sourceType reaches the module as
     * a JS array such as ["album"], not as a plain string.
     */
    private static final String[] ALBUM = {"album"}, CAMERA_ONLY = {"camera"};
    private HomeActivity home;
    private MediaFixtures.Server server;

    @Before
    public void start() throws Exception {
        // Storage is mounted before HomeActivity starts, so the activity sees external storage as
        // mounted, with room registered for it.
        MediaFixtures.mountStorage();
        home = JsApi.startHome();
        // A new server per test listens on a fresh port, and its files and requests start empty.
        server = new MediaFixtures.Server();
    }

    @After
    public void stop() {
        // Frees the server's socket so the next test's server does not share it.
        server.stop();
    }

    /**
     * With count 2 and format "url", the picks come back as file paths, in the order the picker
     * returned them.
     */
    @Test
    public void albumOpensTheGalleryAndAnswersItsPicksAsPathsOrJpegDataUris() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        List<ReadableMap> answers = gallery("sourceType", ALBUM, "count", "2", "format", "url");
        // started() fails the test unless the app started some activity for a result; the next two
        // lines check that it was the picker, with the image request code.
        IntentForResult gallery = started(home);
        assertEquals(PictureSelectorActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(Constant.INTENT_REQUEST_IMAGE, gallery.requestCode);
        File a = picture("a.jpg"), b = picture("b.jpg");
        // The two picks go back the way PictureSelector returns them, packed into the result
        // intent by putIntentResult.
        result(home, gallery, RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media(a), media(b)))));
        ReadableMap paths = answer(answers);
        assertEquals(0, paths.getInt("code"));
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), ((JavaOnlyArray) paths.getArray("data")).toArrayList());

        // No format is given here, so the single pick is expected back as a JPEG data URI rather
        // than a path.
        answers = gallery("sourceType", ALBUM, "multi", "0");
        result(home, started(home), RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media(a)))));
        assertJpegDataUri(answer(answers).getArray("data").getString(0));
    }

    /**
     * The camera is expected to write through the FileProvider uri in EXTRA_OUTPUT, so the result
     * intent carries no data.
     */
    @Test
    public void cameraTakesAPhotoOrAVideoIntoTheFileProvidersUri() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        List<ReadableMap> answers = post("/image/preview", "sourceType", CAMERA_ONLY);
        IntentForResult capture = started(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(Constant.INTENT_REQUEST_IMAGE_CAMERA, capture.requestCode);
        // The bytes go into the uri before the result is handed back, as a real camera app has
        // already saved its file when it returns.
        cameraWrites(capture, jpeg(64, 48));
        result(home, capture, RESULT_OK, null);
        assertJpegDataUri(answer(answers).getArray("data").getString(0));

        // An accept of "video/mp4" switches the capture to ACTION_VIDEO_CAPTURE.
        answers = post("/image/preview", "sourceType", CAMERA_ONLY, "accept", "video/mp4");
        capture = started(home);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The video bytes are never decoded, so any few bytes serve; the test only checks that the
        // answered file holds exactly these.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        cameraWrites(capture, video);
        result(home, capture, RESULT_OK, null);
        // A video is answered as a file path, not a data URI, so the test reads the file back and
        // compares it byte for byte.
        assertArrayEquals(video, Files.readAllBytes(new File(answer(answers).getArray("data").getString(0)).toPath()));
    }

    /**
     * A second preview while the gallery is still open is answered at once, and the first call
     * still waits for its own result.
     */
    @Test
    public void aSecondCallWhileOneWaitsAndACancelAnswerCode1() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        List<ReadableMap> answers = gallery("sourceType", ALBUM);
        // call() waits for this second answer while the first list stays empty until the gallery's
        // result comes back.
        assertAnswer(1, "正在查看图片中", JsApi.call("/image/preview", "sourceType", ALBUM));
        result(home, started(home), RESULT_CANCELED, null);
        assertAnswer(1, "用户取消查看图片", answer(answers));
    }

    @Test
    public void storagePermissionDeniedAnswers80001AndGrantedGoesOnToTheGallery() throws Exception {
        // No permission is granted in this test, so the preview first asks for storage with its
        // own request code instead of opening the gallery.
        List<ReadableMap> answers = gallery("sourceType", ALBUM);
        assertEquals(Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION, shadowOf(home).getLastRequestedPermission().requestCode);
        JsApi.answerPermissions(home, false);
        assertEquals(1, answer(answers).getInt("code"));
        // The refusal carries error code 80001 inside errorData, a JSON string, so the check is a
        // substring match.
        assertTrue(answers.get(0).getString("errorData").contains("\"error_code\":80001"));

        answers = gallery("sourceType", ALBUM);
        JsApi.answerPermissions(home, true);
        assertEquals(PictureSelectorActivity.class.getName(), started(home).intent.getComponent().getClassName());
        // Once storage is granted, the gallery opens and nothing is answered until it returns a
        // result.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void guideShootOpensThePortraitScreenAndAnswersItsPhotoAsBase64() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        List<ReadableMap> answers = post("/image/guideShoot", "type", "face");
        IntentForResult camera = started(home);
        assertEquals(MclCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The portrait camera returns the path of its photo in RESULT_PATH; a readable JPEG there
        // is answered as a single data URI string in data.
        result(home, camera, RESULT_OK, new Intent().putExtra(MclCameraActivity.RESULT_PATH, picture("face.jpg").getPath()));
        assertEquals(0, answer(answers).getInt("code"));
        assertJpegDataUri(answers.get(0).getString("data"));

        answers = post("/image/guideShoot", "type", "face");
        // A cancel from the portrait camera, with its RESULT_ERROR text, answers code 1.
        result(home, started(home), RESULT_CANCELED, new Intent().putExtra(MclCameraActivity.RESULT_ERROR, "取消拍照"));
        assertEquals(1, answer(answers).getInt("code"));
    }

    @Test
    public void storageSavesAnImageFromAUrlOrADataUriToTheGallery() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        byte[] jpeg = jpeg(40, 30);
        // The server answers "/p.jpg" with this JPEG and answers any other path with 404.
        server.files.put("/p.jpg", jpeg);
        assertAnswer(0, "保存成功", JsApi.call("/image/storage", "src", server.url("/p.jpg"), "referer", "https://m.example.com/"));
        // The referer passed to the route is sent on as the download's Referer header.
        assertEquals("https://m.example.com/", server.requests.get(0).getFirst("Referer"));
        // The saved image is read back from the media store's images table; folder is its
        // RELATIVE_PATH column.
        MediaFixtures.GalleryItem saved = MediaFixtures.gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals("image/jpeg", saved.mimeType);
        assertEquals("Pictures", saved.folder);
        assertTrue(MediaFixtures.isJpeg(saved.bytes));

        // The data URI is labelled PNG but holds JPEG bytes; only the growth of the gallery to two
        // items is checked here.
        String dataUri = "data:image/png;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
        assertAnswer(0, "保存成功", JsApi.call("/image/storage", "src", dataUri));
        assertEquals(2, MediaFixtures.gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());

        // An empty src answers code 1, and a scheme other than http(s) or data, here ftp, answers
        // code 1001.
        assertAnswer(1, "参数错误", JsApi.call("/image/storage", "src", ""));
        assertAnswer(1001, "图片链接非法", JsApi.call("/image/storage", "src", "ftp://example.com/p.jpg"));
    }

    @Test
    public void theGalleryShowsImagesAndVideosWhenBothAreAcceptedAndAFailedPickFailsTheAnswer() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        List<ReadableMap> answers = gallery("sourceType", ALBUM, "accept", "image/*,video/*");
        assertEquals(PictureMimeType.ofAll(), PictureSelectionConfig.getInstance().chooseMode);
        // gone.jpg is never written, so one of the two picks points at a missing file.
        File gone = new File(home.getFilesDir(), "gone.jpg");
        result(home, started(home), RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media(gone), media(picture("a.jpg"))))));
        // Only a non-zero code is required: one unreadable pick fails the answer even though the
        // other file exists.
        assertTrue(answer(answers).getInt("code") != 0);
    }

    @Test
    public void cameraOnlyPreviewCapturesOnceTheCameraIsGrantedAndAnswersWithoutIt() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        List<ReadableMap> answers = post("/image/preview", "sourceType", CAMERA_ONLY);
        // Storage is granted but the camera is not, so the preview asks for permissions with the
        // image permission request code.
        assertEquals(Constant.INTENT_REQUEST_IMAGE_PERMISSION, shadowOf(home).getLastRequestedPermission().requestCode);
        JsApi.answerPermissions(home, true);
        IntentForResult capture = started(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        result(home, capture, RESULT_CANCELED, null);
        // The cancel is not checked beyond answer() asserting that exactly one answer arrives.
        answer(answers);

        // answerPermissions granted the camera above, so it is denied again before the refused
        // case.
        shadowOf(home.getApplication()).denyPermissions(CAMERA);
        answers = post("/image/preview", "sourceType", CAMERA_ONLY);
        JsApi.answerPermissions(home, false);
        assertAnswer(1, "上传图片需要拍照权限", answer(answers));
        assertAnswer(1, "上传图片需要拍照权限", JsApi.call("/image/preview", "sourceType", CAMERA_ONLY)); // asked before: no capture
    }

    @Test
    public void guideShootAnswersOtherTypesAndAPhotoThatCannotBeRead() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        // JsApi.post puts a null value as a null string, so type is present but empty here.
        assertEquals(1, JsApi.call("/image/guideShoot", "type", null).getInt("code"));
        // Only "face" opens the portrait camera; another type such as "idCard" answers a parameter
        // error.
        assertAnswer(1, "参数错误", JsApi.call("/image/guideShoot", "type", "idCard"));
        List<ReadableMap> answers = post("/image/guideShoot", "type", "face");
        // The returned path names a file that was never written, so reading the photo fails and
        // the answer has code 1.
        result(home, started(home), RESULT_OK, new Intent().putExtra(MclCameraActivity.RESULT_PATH, new File(home.getFilesDir(), "gone.jpg").getPath()));
        assertEquals(1, answer(answers).getInt("code"));
    }

    @Test
    public void storageAsksForItsPermissionOrTheSettingsScreenThenSavesAndAnswersWithoutSpace() throws Exception {
        // Nothing is granted in this test, so the first save asks for storage with the storage
        // request code.
        String dataUri = "data:image/jpeg;base64," + Base64.encodeToString(jpeg(8, 8), Base64.NO_WRAP);
        List<ReadableMap> answers = post("/image/storage", "src", dataUri);
        assertEquals(Constant.INTENT_REQUEST_STORAGE_PERMISSION, shadowOf(home).getLastRequestedPermission().requestCode);
        JsApi.answerPermissions(home, false);
        assertAnswer(1, "保存图片需要存储权限", answer(answers));
        answers = post("/image/storage", "src", dataUri);
        JsApi.answerPermissions(home, true);
        assertAnswer(0, "保存成功", answer(answers));

        shadowOf(home).clearNextStartedActivities(); // the permission requests
        // With external storage removed and the write-settings op errored, the next save is
        // expected to open the settings screen first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(home.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), home.getPackageName(), AppOpsManager.MODE_ERRORED); // the write-settings grant not given
        // The data directory gets the same 262144 blocks that mountStorage gives external storage;
        // with ShadowStatFs's 4096-byte blocks that is 1 GiB, and the save after the settings
        // screen must succeed.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
        answers = post("/image/storage", "src", dataUri);
        IntentForResult settings = started(home);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Leaving the settings screen with a cancel still lets the save go on and answer success.
        result(home, settings, RESULT_CANCELED, null);
        assertAnswer(0, "保存成功", answer(answers));

        // 100 blocks of 4096 bytes leave 409,600 bytes, which the test expects to answer the
        // no-space message, code 1.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
        assertAnswer(1, "空间不足，无法保存图片，请及时清理空间", JsApi.call("/image/storage", "src", dataUri));
    }

    /** preview, which opens PictureSelector's gallery: on a tap, not a double tap (it ignores one within 0.8 s). */
    private static List<ReadableMap> gallery(Object... keyValues) {
        // Setting the last click time to 0 puts it far more than 0.8 s in the past, so
        // back-to-back calls in a test, such as the two gallery opens in the album test, each
        // count as a tap.
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        return post("/image/preview", keyValues);
    }

    private File picture(String name) throws Exception {
        // The file lives under the app's files directory and holds a real 64 × 48 JPEG, so the app
        // can read it and encode it as a data URI.
        File file = new File(home.getFilesDir(), name);
        Files.write(file.toPath(), jpeg(64, 48));
        return file;
    }

    private static LocalMedia media(File file) {
        // Only the path and a JPEG mime type are set, so the app works from the path, not from any
        // other field of the pick.
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        media.setMimeType("image/jpeg");
        return media;
    }

    /** What the camera app does with the uri it was given: writes its photo or video there. */
    private void cameraWrites(IntentForResult capture, byte[] bytes) throws Exception {
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app must hand the camera a uri from its own FileProvider authority; JsApi clears
        // FileProvider's cached folders so this resolves against this test's app.
        assertEquals("com.calledor.cps.fileProvider", output.getAuthority());
        // Writing through the content resolver lands the bytes in the file that the FileProvider
        // uri maps to, the file the app later reads.
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            out.write(bytes);
        }
    }

    private static void assertJpegDataUri(String uri) {
        // The mime in the prefix is "image/jpg", not "image/jpeg"; the uri is the failure message
        // so a wrong prefix shows in full.
        assertTrue(uri, uri.startsWith("data:image/jpg;base64,"));
        // Everything after the first comma is the Base64 payload, and its decoded bytes must start
        // with the JPEG start marker.
        assertTrue(MediaFixtures.isJpeg(Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT)));
    }
}
