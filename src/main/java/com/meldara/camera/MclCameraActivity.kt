/*
 * Runs a full-screen CameraX capture screen that returns either a saved photo path or an error
 * message to its caller. onCreate sets up the window, views and listeners, then calls start().
 * start() checks the storage and camera permissions through PmManager and then calls initCamera().
 * initCamera() builds the ImageCapture and fetches the camera provider asynchronously; the
 * provider's listener calls bindPreview(), which binds the use cases and shows the preview. The
 * shutter saves a photo to pictureTempPath, and the screen moves to a review state where the user
 * can retake the photo or confirm it, which returns RESULT_OK with the path. Every control's
 * visibility is driven by disposeView with a CameraStatus constant.
 */
package com.meldara.camera

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCapture.Metadata
import androidx.camera.core.ImageCapture.OutputFileOptions
import androidx.camera.core.ImageCapture.OutputFileResults
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.meldara.support.permission.PmManager
import com.meldara.support.permission.common.PermissionData
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class MclCameraActivity : AppCompatActivity() {

    companion object {
        /**
         * Both permissions must be held: start() checks them via deployPermissions, and onRestart
         * checks them again.
         */
        private val cameraPermission =
            arrayOf(PermissionData.EXTERNAL, PermissionData.CAMERA)
        /**
         * Passed to PmManager.permissionApply; the answer comes back through
         * onRequestPermissionsResult.
         */
        const val REQUEST_CODE_CAMERA = 10001
        /**
         * Used when opening the app's settings page, so that onActivityResult can run start()
         * again on return.
         */
        const val REQUEST_SETTINGS_CODE = 10002
        /**
         * Intent extra keys read by the caller: RESULT_PATH on success, RESULT_ERROR with a
         * message on cancel.
         */
        const val RESULT_PATH = "path"
        const val RESULT_ERROR = "error"
    }

    private lateinit var previewView: PreviewView
    private lateinit var ivPortrait: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var ivBack: ImageView
    private lateinit var ivCommit: ImageView
    internal lateinit var ivPreviewEntire: ImageView
    private lateinit var ivRetry: ImageView
    private lateinit var ivSuccess: ImageView
    private lateinit var ivSwitchover: ImageView

    /**
     * Replaced on every initCamera() call, including each lens flip.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null

    /**
     * Set by bindPreview. While it is non-null, start() does nothing, so re-entering start() after
     * binding never asks for permissions again.
     */
    private var camera: Camera? = null
    private var mCameraProvider: ProcessCameraProvider? = null
    /**
     * Built in initCamera() and then bound with the preview in bindPreview. takePhoto returns
     * silently while it is null.
     */
    private var mImageCapture: ImageCapture? = null

    /**
     * Empty until the first capture, then reassigned on every capture. The confirm button only
     * shows in CHECK, which is reached only after a successful save, so the returned path always
     * points to a saved file.
     */
    internal var pictureTempPath: String = ""

    /**
     * Toggled by flipCamera and read when bindPreview builds the selector.
     */
    private var mCameraType = CameraSelector.LENS_FACING_BACK
    private val mAspectRatio = AspectRatio.RATIO_16_9
    /**
     * Only read, when the ImageCapture is built, so captures always target ROTATION_0 here.
     */
    private var mRotation = Surface.ROTATION_0
    private var mFlashMode = ImageCapture.FLASH_MODE_AUTO


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature inside initWindow must run before setContentView, otherwise Android
        // throws.
        initWindow()
        setContentView(R.layout.activity_mcl_camera)
        initView()
        initListener()
        start()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding is what lets PmManager invoke the listener registered in deployPermissions.
        PmManager.single().permissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from the settings screen, permissions are checked again and the camera starts
        // if they are now granted.
        if (requestCode == REQUEST_SETTINGS_CODE) {
            start()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Returning to this screen with either permission still missing ends it as cancelled, with
        // the error extra set.
        if (!PmManager.single().hasPermissions(this, cameraPermission)) {
            val intent = Intent()
            intent.putExtra(RESULT_ERROR, "需要同意权限才能正常使用")
            setResult(RESULT_CANCELED, intent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding releases the camera use cases. This is a no-op if the provider was never
        // obtained.
        closeCamera()
    }


    //region -------------初始化部分------------------

    /**
     * 初始化窗口(全屏)
     */
    private fun initWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * 初始化View
     */
    private fun initView() {
        previewView = findViewById(R.id.previewView)
        ivPortrait = findViewById(R.id.iv_portrait)
        tvTitle = findViewById(R.id.tv_title)
        ivBack = findViewById(R.id.iv_back)
        ivCommit = findViewById(R.id.iv_commit)
        ivPreviewEntire = findViewById(R.id.iv_preview_entire)
        ivRetry = findViewById(R.id.iv_retry)
        ivSuccess = findViewById(R.id.iv_success)
        ivSwitchover = findViewById(R.id.iv_switchover)

        // Until a camera is bound, only the back button is visible.
        disposeView(CameraStatus.DEFAULT)
    }

    /**
     * 初始化监听器
     */
    private fun initListener() {
        // Every touch event, moves included, restarts focus and metering at the touched point and
        // consumes the event. Nothing happens while camera is null.
        previewView.setOnTouchListener { _, event ->
            val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
            val action = FocusMeteringAction.Builder(point).build()
            camera?.cameraControl?.startFocusAndMetering(action)
            true
        }

        ivBack.setOnClickListener {
            val intent = Intent()
            intent.putExtra(RESULT_ERROR, "取消拍照")
            setResult(RESULT_CANCELED, intent)
            finish()
        }

        ivSwitchover.setOnClickListener {
            // The order matters: the lens flips first, then initCamera() rebuilds the capture and
            // fetches the provider again, and bindPreview rebinds with the new lens.
            flipCamera()
            initCamera()
        }

        ivCommit.setOnClickListener {
            // On success the saved file is shown and the screen switches to CHECK; on failure a
            // toast shows the message.
            takePhoto({
                ivPreviewEntire.setPicture(pictureTempPath)
                disposeView(CameraStatus.CHECK)
            }, {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            })
        }

        ivRetry.setOnClickListener {
            // This only switches views; the camera stays bound, so the live preview resumes at
            // once.
            disposeView(CameraStatus.PREVIEW)
        }

        ivSuccess.setOnClickListener {
            val intent = Intent()
            intent.putExtra(RESULT_PATH, pictureTempPath)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    //endregion

    private fun start() {
        if (camera == null) {
            deployPermissions({
                initCamera()
            }, {
                // Reached only if deployPermissions throws. The result is set but the activity is
                // not finished.
                val intent = Intent()
                intent.putExtra(RESULT_ERROR, "需要同意权限才能正常使用")
                setResult(RESULT_CANCELED, intent)
            })
        }

    }

    //region -------------camera------------------

    /**
     * 初始化照相设备
     */

    private fun initCamera() {
        fun initCameraProviderFuture() {
            cameraProviderFuture = ProcessCameraProvider.getInstance(this)
            // The listener is posted through the main executor, so it runs after initCamera
            // returns and on the main thread. By then mImageCapture is already built, and
            // bindPreview can update views.
            cameraProviderFuture?.addListener({
                mCameraProvider = cameraProviderFuture?.get()
                bindPreview()
            }, ContextCompat.getMainExecutor(this))
        }

        fun initImageCapture() {
            previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
            mImageCapture =
                ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(mRotation)
                    .setTargetAspectRatio(mAspectRatio)
                    .setFlashMode(mFlashMode)
                    .build()
        }

        initCameraProviderFuture()
        initImageCapture()
    }

    /**
     * 关闭相机设备
     */

    private fun closeCamera() {
        // This also ends the preview; mCameraProvider stays set.
        mCameraProvider?.unbindAll()
    }

    //view显示
    enum class CameraStatus(
        val title: String,
        val back: Int,
        val centerTitle: Int,
        val preview: Int,
        val picture: Int,
        val retry: Int,
        val commit: Int,
        val right: Int,
        val switchover: Int
    ) {
        /**
         * Each constant holds one visibility value per control; title only describes the state and
         * is never read here.
         */
        DEFAULT(
            "默认状态，未启动",
            View.VISIBLE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE
        ),
        PREVIEW(
            "启动状态，预览照片",
            View.VISIBLE,
            View.VISIBLE,
            View.VISIBLE,
            View.GONE,
            View.GONE,
            View.VISIBLE,
            View.GONE,
            View.VISIBLE
        ),
        /**
         * Review state: the preview controls become INVISIBLE, so they keep their layout space,
         * while back is GONE.
         */
        CHECK(
            "正在检查",
            View.GONE,
            View.INVISIBLE,
            View.INVISIBLE,
            View.VISIBLE,
            View.VISIBLE,
            View.INVISIBLE,
            View.VISIBLE,
            View.INVISIBLE
        )
    }

    internal fun disposeView(cameraStatus: CameraStatus) {
        // ivPortrait shares the preview visibility, so it shows and hides together with the live
        // view.
        previewView.visibility = cameraStatus.preview
        ivPortrait.visibility = cameraStatus.preview


        ivBack.visibility = cameraStatus.back
        tvTitle.visibility = cameraStatus.centerTitle
        ivPreviewEntire.visibility = cameraStatus.picture
        ivCommit.visibility = cameraStatus.commit

        ivRetry.visibility = cameraStatus.retry
        ivSuccess.visibility = cameraStatus.right
        ivSwitchover.visibility = cameraStatus.switchover
    }


    /**
     * 翻转相机
     */
    private fun flipCamera() {
        // Any value other than LENS_FACING_BACK becomes BACK, so repeated taps alternate between
        // the two lenses.
        mCameraType = if (mCameraType == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
    }

    /**
     * 绑定相机
     */
    private fun bindPreview() {
        val preview: Preview = Preview.Builder().build()

        val cameraSelector: CameraSelector =
            CameraSelector.Builder().requireLensFacing(mCameraType).build()

        preview.setSurfaceProvider(previewView.surfaceProvider)
        // Clearing the previous bindings means a rebind after a flip replaces the old lens instead
        // of adding use cases to it.
        mCameraProvider?.unbindAll()

        // camera stays null if the provider is not yet available.
        camera = mCameraProvider?.bindToLifecycle(
            this, cameraSelector, preview, mImageCapture
        )

        disposeView(CameraStatus.PREVIEW)
    }

    /**
     * 拍照
     */
    private fun takePhoto(success: () -> Unit, error: (String?) -> Unit) {
        if (mImageCapture == null) return

        // Each capture gets a new path from CameraTools, and the review image reads this field.
        pictureTempPath = CameraTools.getPicturePath(this)

        // Create metadata object
        val metadata: Metadata = Metadata()

        // Create output options object which contains file + metadata
        val outputOptions: OutputFileOptions =
            OutputFileOptions.Builder(File(pictureTempPath)).setMetadata(metadata).build()

        // Callbacks run on the main executor, so success() and error() may touch views.
        mImageCapture?.takePicture(outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {

                override fun onError(exception: ImageCaptureException) {
                    exception.printStackTrace()
                    Log.e("Dragon", "${exception.message}")
                    // The user sees a fixed message, while the exception text goes only to the
                    // log.
                    error("图片生成失败，请重试")
                }

                override fun onImageSaved(outputFileResults: OutputFileResults) {
                    success()
                }

            })
    }

    /**
     * Decodes the file through CameraTools.bitmapClip, passing false as its flag, and shows the
     * result.
     */
    internal fun ImageView.setPicture(picturePath: String) {
        val bitmap = CameraTools.bitmapClip(this@MclCameraActivity, picturePath, false)
        setImageBitmap(bitmap)
    }

    //endregion


    private fun deployPermissions(success: () -> Unit, error: () -> Unit) {
        // Only exceptions thrown synchronously reach error(). A denial reported by the listener
        // goes to showDialog instead.
        try {
            if (!PmManager.single().hasPermissions(this, cameraPermission)) {
                PmManager.single().permissionApply(
                    this,
                    "人脸识别需要相机权限",
                    REQUEST_CODE_CAMERA,
                    cameraPermission,
                    object : PmManager.OnListener {
                        override fun onSuccess() {
                            success()
                        }

                        override fun onFailure(failPermissions: ArrayList<String>) {
                            showDialog(failPermissions)
                        }
                    })
            } else {
                success()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            error()
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private fun showPermissionRationale(message: String, action: () -> Unit) {
        // setDuration(3000) overrides LENGTH_INDEFINITE, so the bar hides after three seconds
        // unless its action is tapped.
        Snackbar.make(ivCommit, message, BaseTransientBottomBar.LENGTH_INDEFINITE)
            .setAction("确定") { action() }.setDuration(3000).show()
    }

    private fun showDialog(failPermissions: java.util.ArrayList<String>) {
        // One snackbar is shown per failed permission. Storage denials offer the app settings
        // page, and a camera denial offers to run start() again.
        for (permission in failPermissions) {
            when (permission) {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    showPermissionRationale("需要打开权限才能使用该功能，您也可以前往设置->应用。。。开启权限") {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // The package: URI opens the details page for this app specifically.
                        intent.data = Uri.parse("package:$packageName")
                        startActivityForResult(intent, REQUEST_SETTINGS_CODE)
                    }
                }
                Manifest.permission.CAMERA -> {
                    showPermissionRationale("需要打开摄像头权限，才能使用相机") {
                        start()
                    }
                }
            }
        }
    }
}
