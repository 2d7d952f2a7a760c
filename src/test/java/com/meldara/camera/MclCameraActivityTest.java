package com.meldara.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import java.util.function.BooleanSupplier;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The camera screen on Robolectric's camera service with one back camera: it opens, binds the
 * preview and capture through CameraX and shows its controls; a shot is handed to CameraX, which
 * waits for a frame no host camera sends; back answers cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class MclCameraActivityTest {

    @After
    public void shutDownCameraX() throws Exception {
        ProcessCameraProvider.shutdown().get(); // process-wide: the next test's app starts its own
    }

    @Test
    public void opensWithItsControlsShootsAndBacksOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addBackCamera(app);

        MclCameraActivity camera = Robolectric.buildActivity(MclCameraActivity.class).setup().get();
        waitUntil(() -> camera.findViewById(R.id.iv_commit).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.previewView, R.id.iv_portrait, R.id.iv_back, R.id.tv_title, R.id.iv_commit, R.id.iv_switchover}) {
            assertEquals(View.VISIBLE, camera.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, camera.findViewById(R.id.iv_success).getVisibility());

        camera.findViewById(R.id.iv_commit).performClick();
        waitUntil(() -> false);
        assertNull(ShadowToast.getTextOfLatestToast()); // no "图片生成失败": the capture is under way

        camera.findViewById(R.id.iv_back).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertEquals("取消拍照", shadowOf(camera).getResultIntent().getStringExtra(MclCameraActivity.RESULT_ERROR));
    }

    private static void addBackCamera(Application app) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{0x21 /* BLOB (JPEG) */, 0x22 /* PRIVATE */, 0x23 /* YUV_420_888 */}) {
            for (Size size : new Size[]{new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
                streams.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** CameraX works on its own threads and answers on the main thread: runs that until done, 2 s at most. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 2_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
