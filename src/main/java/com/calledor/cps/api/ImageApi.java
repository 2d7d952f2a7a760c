/*
 * Serves web-side bridge calls that pick or capture images and videos, and that save an image into
 * the device gallery, returning each result through the caller's ApiContext. preview and
 * guideShoot check free space and runtime permissions, then launch the gallery picker, the system
 * camera or the face capture screen with startActivityForResult. The outcome comes back through
 * onActivityResult, which the constructor subscribes to, and through the public
 * onPermissionsGranted and onPermissionsDenied callbacks. A call waiting on an outside screen is
 * kept in the single field m_lastPreviewContext, and each path that answers it sets the field back
 * to null. Picked and captured photos are compressed and returned as base64 data URLs unless the
 * caller asks for plain paths.
 */
package com.calledor.cps.api;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.meldara.camera.MclCameraActivity;
import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.common.PermissionData;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.calledor.cps.R;
import com.calledor.cps.bridge.ApiCommon;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiFinishListener;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.bridge.ErrorData;
import com.calledor.cps.bridge.FinishData;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.lib_common.utils.DiskStatus;
import com.calledor.cps.lib_common.utils.LogUtil;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.Image;
import com.calledor.cps.util.UriUtil;
import com.calledor.cps.util.VersionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ImageApi {

  /**
   * Default size ceiling passed to Image.compressImages, in KB per the trailing note; a call's
   * maxSize parameter overrides it in onActivityResult, while compressImageBase64 always uses it.
   */
  private static int s_maxImageSize = 300;//压缩图片最大尺寸，KB

  /**
   * The bridge call waiting on a permission prompt or an outside activity, or null when none is
   * pending. The permission and activity callbacks return early when it is null, so a late result
   * with nothing pending is dropped.
   */
  private ApiContext m_lastPreviewContext;

  /**
   * True from the moment preview or guideShoot opens a permission prompt until either permission
   * callback runs; while it is true the busy check lets a new call through, and that call replaces
   * the pending one.
   */
  private boolean m_hasLaunchPermission = false;
  /**
   * Set when the camera prompt of a camera-only preview is denied, and never cleared in this
   * class. Afterwards preview no longer offers or asks for the camera, and a camera-only call
   * fails at once unless CAMERA is already granted.
   */
  private boolean m_hasCanceledImagePermission = false;

  private ReactContext m_context;

  /**
   * Output file of the latest takePicture or takeVideo, read back in onActivityResult; each
   * capture replaces it, and it is not cleared after use.
   */
  private String mFilePath;

  /**
   * Drawn once in the constructor, in the range 0 to 9999999 inclusive.
   */
  public int random;

  /**
   * Registers one activity listener on the bridge context so that every activity result reaches
   * onActivityResult below, which filters by request code; new intents are ignored.
   */
  public ImageApi(ReactContext reactContext) {
    random = (int)(Math.random()*10000000);
    m_context = reactContext;
    reactContext.addActivityEventListener(new ActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ImageApi.this.onActivityResult(requestCode, resultCode, data);
      }

      @Override
      public void onNewIntent(Intent intent) {

      }
    });
  }

  /**
   * Opens the picker or the camera for the web side. sourceType lists album and/or camera and
   * means both when missing or empty; an accept value containing video/ makes the camera record
   * video. count, multi, format, maxWidth, maxHeight and maxSize are read later, in previewInner
   * and onActivityResult. The answer always arrives asynchronously, through onActivityResult or
   * the permission callbacks.
   */
  @ApiJsInterface
  public void preview(ApiContext context) {
    // A call is refused with an error while an earlier one waits on an outside screen. When the
    // earlier one waits on a permission prompt, the check lets this call through and it takes over
    // m_lastPreviewContext.
    LogUtil.d("ImageApiTrace", "触发：storage");
    //避免重复预览，导致上一次的预览调不到回调
    if (!m_hasLaunchPermission && m_lastPreviewContext != null) {
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "preview 正在查看图片中");
      context.setReturn(new FinishData.Builder<String>(1, "正在查看图片中", null).create(), errorBuilder);
      Logger.Companion.w("preview 正在查看图片中");
      return;
    }

    // Free space of at most 10485760 bytes (10 MiB) counts as low. External storage is measured
    // when it is available, internal storage otherwise. Low space only shows a warning here; the
    // preview still goes on, but with the camera paths limited as below.
    boolean hasSpace = true;
    if (DiskStatus.externalMemoryAvailable()) {
      if (DiskStatus.getAvailableExternalMemorySize() <= 10485760L) {
        hasSpace = false;
      }
    } else {
      if (DiskStatus.getAvailableInternalMemorySize() <= 10485760L) {
        hasSpace = false;
      }
    }
    if (!hasSpace) {
      Toast.makeText(m_context.getApplicationContext(), "空间不足，无法使用拍摄功能，请及时清理空间", Toast.LENGTH_LONG).show();
    }

    // Claimed before the permission checks so that onPermissionsGranted and onPermissionsDenied,
    // which return at once on a null context, can resume or answer this call.
    m_lastPreviewContext = context;
    List<String> sourceType = context.getStringParameters("sourceType");
    if (sourceType == null || sourceType.size() == 0) {
      sourceType = new ArrayList<>();
      sourceType.add("album");
      sourceType.add("camera");
    }
    boolean isAlbum = sourceType.contains("album");
    boolean isCamera = sourceType.contains("camera");
    boolean isVideo = false;
    String accept = context.getStringParameter("accept");
    if (accept != null && accept.contains("video/")) {
      isVideo = true;
    }
    // Storage permissions are checked only when external memory is available. If they are missing,
    // the prompt's callback under INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION resumes in
    // previewInner, so the camera-only branches below are not reached on that path.
    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    if (DiskStatus.externalMemoryAvailable()) {
      if (!EasyPermissions.hasPermissions(m_context, perms)) {
        m_hasLaunchPermission = true;
        PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "上传图片需要存储权限", Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION, new PermissionData[]{PermissionData.EXTERNAL});
        Logger.Companion.w("preview 用户未提供存储权限");
        return;
      }
    }

    // With both sources the picker opens, and its camera entry is offered only when space is
    // enough and the camera prompt was never denied. Camera-only captures directly, asking for
    // CAMERA first if needed; album-only opens the picker without a camera entry. For example,
    // sourceType [camera] with accept video/mp4, enough space and CAMERA granted goes straight to
    // takeVideo.
    if (isAlbum && isCamera) {
      if (hasSpace && !m_hasCanceledImagePermission) {
        previewInner(true);
      } else {
        previewInner(false);
      }
    } else if (isCamera) {
      if (hasSpace && !m_hasCanceledImagePermission) {
        String[] perm = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(m_context, perm)) {
          if (isVideo) {
            takeVideo();
          } else {
            takePicture();
          }
        } else {
          Log.d("ImageApi", "request permission");
          m_hasLaunchPermission = true;
          PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "上传图片需要拍照权限", Constant.INTENT_REQUEST_IMAGE_PERMISSION, new PermissionData[]{PermissionData.CAMERA});
          Logger.Companion.w("preview 用户未提供拍照权限");
        }
      } else {
        // Low space or an earlier denial: no prompt is shown. Without CAMERA the call is answered
        // with a permission error at once; otherwise capture goes ahead even on low space.
        if (!EasyPermissions.hasPermissions(m_context, Manifest.permission.CAMERA)) {
          ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_PERMISSION, "上传图片需要拍照权限");
          context.setReturn(new FinishData.Builder<String>(1, "上传图片需要拍照权限", "").create(), errorBuilder);
          m_lastPreviewContext = null;
        } else if (isVideo) {
          takeVideo();
        } else {
          takePicture();
        }
      }
    } else if (isAlbum) {
      previewInner(false);
    }
  }
  /**
   * Uses the same 10485760-byte threshold as preview and storage, measured on external storage
   * when available and on internal storage otherwise; true means more than that is free.
   */
  private Boolean canCameraSize(){
    long availableSize;
    if (DiskStatus.externalMemoryAvailable()) {
      availableSize = DiskStatus.getAvailableExternalMemorySize();
    } else {
      availableSize = DiskStatus.getAvailableInternalMemorySize();
    }
    if (availableSize <= 10485760L) {
     return false;
    }
    return true;
  }

  /**
   * 引导拍摄
   * @param context
   */
  @ApiJsInterface
  public void guideShoot(ApiContext context) {
    // Starts the guided shoot named by the type parameter. Busy handling matches preview, and low
    // space only warns. CAMERA is checked together with the storage permissions only when external
    // memory is available. A missing grant opens the prompt whose callback, under the SHOOT
    // request code, calls takePortrait with face.
    LogUtil.d("ImageApiTrace", "触发：storage");
    //避免重复预览，导致上一次的预览调不到回调
    if (!m_hasLaunchPermission && m_lastPreviewContext != null) {
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "guideShoot 正在查看图片中");
      context.setReturn(new FinishData.Builder<String>(1, "正在查看图片中", null).create(), errorBuilder);
        return;
    }

    if (!canCameraSize()) {
      Toast.makeText(m_context.getApplicationContext(), "空间不足，可能无法正常使用拍摄功能，请及时清理空间", Toast.LENGTH_LONG).show();
    }
    String shootType = context.getStringParameter("type");

    // Set before takePortrait, which answers an unsupported type through this field.
    m_lastPreviewContext = context;

    List<String> sourceType = context.getStringParameters("sourceType");
    if (sourceType == null || sourceType.size() == 0) {
      sourceType = new ArrayList<>();
      sourceType.add("album");
      sourceType.add("camera");
    }

    String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.CAMERA
    };
    if (DiskStatus.externalMemoryAvailable()) {
      if (!EasyPermissions.hasPermissions(m_context, perms)) {
        m_hasLaunchPermission = true;
        PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "拍照需要存储权限和摄像机权限",
          Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_SHOOT, new PermissionData[]{ PermissionData.EXTERNAL, PermissionData.CAMERA});
        return;
      }
    }
    takePortrait(shootType);
  }

  /**
   * 保存图片
   * @param context
   */
  @ApiJsInterface
  public void storage(ApiContext context) {
    // Saves src, an http(s) image link or a base64 data URL, into the gallery through
    // storageImage, passing referer on for the download. Unlike preview, it has no busy check and
    // does not set m_hasLaunchPermission. It stores m_lastPreviewContext only when it must wait on
    // a prompt or on the settings screen.
    LogUtil.d("ImageApiTrace", "触发：storage");
    //检查磁盘空间是否足够
    boolean hasSpace = true;
    long availableSize;
    if (DiskStatus.externalMemoryAvailable()) {
      availableSize = DiskStatus.getAvailableExternalMemorySize();
    } else {
      availableSize = DiskStatus.getAvailableInternalMemorySize();
    }
    if (availableSize <= 10485760L) {
      hasSpace = false;
      Toast.makeText(m_context.getApplicationContext(), "空间不足，无法保存图片，请及时清理空间", Toast.LENGTH_LONG).show();
    }
    // Storage is checked first, and the call is answered before src is even validated.
    if (!hasSpace) {
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "storage 空间不足");
      context.setReturn(new FinishData.Builder<String>(1, "空间不足，无法保存图片，请及时清理空间", null).create(), errorBuilder);
      return;
    }
    String base64Data = context.getStringParameter("src");
    String referer = context.getStringParameter("referer");
    if (base64Data == null || base64Data.isEmpty()) {
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "src参数为空");
      context.setReturn(new FinishData.Builder<String>(1, "参数错误", null).create(), errorBuilder);
      return;
    }
    // With external memory the save needs the storage permissions. Without it, devices before
    // Android 6.0 save directly, and later ones save directly only when Settings.System.canWrite
    // is true; otherwise the write-settings screen opens first.
    if (DiskStatus.externalMemoryAvailable()) {
      //第一步：通过安卓6.0的框框提供的权限检查
      String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
      if (EasyPermissions.hasPermissions(m_context, perms)) {
        storageImage(base64Data, referer, (finishData, errorData) -> {
          context.setReturn(finishData, errorData);
        });
      } else {
        Log.d("ImageApi", "request permission");
        // The permission callbacks resume or answer this call.
        m_lastPreviewContext = context;
        PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "保存图片需要存储权限", Constant.INTENT_REQUEST_STORAGE_PERMISSION, new PermissionData[]{PermissionData.EXTERNAL});
      }
    } else {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        storageImage(base64Data, referer, (finishData, errorData) -> {
          context.setReturn(finishData, errorData);
        });
      } else {
        //第三步：通过安卓6.0-9.0的权限检查
        if (!Settings.System.canWrite(m_context)) {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + m_context.getPackageName()));
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

          // The settings screen's result comes back under INTENT_REQUEST_STORAGE_PERMISSION, and
          // onActivityResult then saves: the save itself needs no such grant.
          m_lastPreviewContext = context;
          m_context.getCurrentActivity().startActivityForResult(intent, Constant.INTENT_REQUEST_STORAGE_PERMISSION);
        } else {
          storageImage(base64Data, referer, (finishData, errorData) -> {
            context.setReturn(finishData, errorData);
          });
        }
      }
    }
  }

  /**
   * 开启拍摄页
   * @param shootType 拍摄类型
   */
  private void takePortrait(String shootType) {
    // Only "face" starts an activity; its result comes back under INTENT_REQUEST_CAMERA_PORTRAIT.
    // Any other type, or none, is answered as a parameter error.
    switch (shootType == null ? "" : shootType) {
      //活体检测
      case "face":
        //开启预览拍照
        Intent in = new Intent(m_context, MclCameraActivity.class);
        // disposeCameraPortraitResult reads a path extra from this activity's result on RESULT_OK,
        // and an error extra on any other result that is not a cancel.
        m_context.getCurrentActivity().startActivityForResult(in, Constant.INTENT_REQUEST_CAMERA_PORTRAIT);
        break;
      case "idCard":
      default:
        ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "type参数错误");
        // guideShoot sets m_lastPreviewContext before reaching here, so the error goes to that
        // call, which is then cleared.
        m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "参数错误", null).create(), errorBuilder);
        m_lastPreviewContext = null;
    }
  }

  /**
   * 处理人脸信息回调
   * @param resultCode 返回码
   * @param intent 返回
   */
  private void disposeCameraPortraitResult(int resultCode, Intent intent) {
    // Only reached for results other than cancel, because onActivityResult answers RESULT_CANCELED
    // first. On RESULT_OK the captured file is compressed within 1920 by 1920 and s_maxImageSize
    // and returned as a single data URL string, not as an array as in the other capture paths.
    if (m_lastPreviewContext != null) {
      if (resultCode == Activity.RESULT_OK) {
        String path = intent.getStringExtra("path");
        compressImageBase64(path, new OnCompressListener() {
          @Override
          public void success(String base64) {
            m_lastPreviewContext.setReturn(new FinishData.Builder<String>(0, "", base64).create(), null);
            // 无论是否成功都必须为null！
            m_lastPreviewContext = null;
          }

          @Override
          public void error(String message) {
            ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_RUN, "图片转换base64失败")
              .setMsg("msg=" + message + " path=" + path);
            m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "获取图片失败：" + message, "").create(), errorBuilder);
            m_lastPreviewContext = null;
          }
        });
      } else {
        // Any other result code is reported with the activity's error extra as the message.
        String error = intent.getStringExtra("error");
        ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_RUN, "图片获取失败").setMsg(error);
        m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "获取图片失败：" + error, "").create(), errorBuilder);
        m_lastPreviewContext = null;
      }
    }
  }

  /**
   * Launches the system camera with EXTRA_OUTPUT pointing at a new file named by the current
   * millisecond time plus .jpg. The path is kept in mFilePath for onActivityResult under
   * INTENT_REQUEST_IMAGE_CAMERA.
   */
  private void takePicture() {
    Intent intent = new Intent();
    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    //第一步，获取缓存目录
    File dir;
    // VersionUtil chooses between the app's external Pictures folder and a subfolder of the
    // internal cache; mkdir creates only the last level of the path.
    if (VersionUtil.isPrivateDirectory()) {
      dir = m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    } else {
      dir = new File(m_context.getCacheDir(), "咔嚓保");
    }
    if (!dir.exists()) {
      dir.mkdir();
    }
    //第二步， 赋值拍照的图片存储位置
    mFilePath = dir + "/" + System.currentTimeMillis() + ".jpg";
    File file = new File(mFilePath);

    // From Android 7.0 these flags grant the camera app read and write access to the output Uri
    // built by UriUtil.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtil.parseUri(m_context, file));
    m_context.getCurrentActivity().startActivityForResult(intent, Constant.INTENT_REQUEST_IMAGE_CAMERA);
  }

  /**
   * Works like takePicture but records video. The file name has no extension, and onActivityResult
   * under INTENT_REQUEST_VIDEO_CAMERA returns this path unchanged.
   */
  private void takeVideo() {
    Intent intent = new Intent();
    intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
    //高质量
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    //第一步，获取缓存目录
    File dir;
    if (VersionUtil.isPrivateDirectory()) {
      dir = m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    } else {
      dir = new File(m_context.getCacheDir(), "咔嚓保");
    }
    if (!dir.exists()) {
      dir.mkdir();
    }
    //第二步， 赋值拍照的图片存储位置
    mFilePath = dir + "/" + System.currentTimeMillis();
    File file = new File(mFilePath);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtil.parseUri(m_context, file));
    m_context.getCurrentActivity().startActivityForResult(intent, Constant.INTENT_REQUEST_VIDEO_CAMERA);
  }

  /**
   * Decodes src into a Bitmap and hands it to storageImage2Galary; every outcome, success or
   * failure, reaches listener.onFinish. The http branch finishes later, inside Image's callback,
   * while the other branches finish before this method returns.
   */
  public void storageImage(String base64Data, String referer, ApiFinishListener<String> listener) {
    String fileSuffix;
    // A plain substring test: any src containing png anywhere, in a link or in a payload, gets
    // .png. The suffix only names the file on the path used before Android 11; the bytes are
    // written as JPEG either way.
    if (base64Data.contains("png")) {
      fileSuffix = ".png";
    } else {
      fileSuffix = ".jpg";
    }
    // String.matches requires the whole string to fit the pattern. Because . does not match line
    // terminators, a src containing a newline matches neither pattern and is answered as an
    // invalid link with code 1001.
    if (base64Data.matches("^(http|https)://.+$")) {
      //数据是http链接
      Log.d("ImageApiSave", "网络图片链接,src:" + base64Data);
      Image.getBitmapFromUrlAsync(m_context, base64Data, referer, 0, 0, Image.SCALE_FITCENTER, (code, msg, bitmap) -> {
        // A non-zero download code becomes the reply code, sent together with the downloader's
        // message.
        if (code != 0) {
          ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_RUN, "http链接图片下载失败").setMsg("code=" + code + " msg=" + msg + " url=" + base64Data);
          listener.onFinish(new FinishData.Builder<String>(code, msg, null).create(), errorBuilder);
          Logger.Companion.e("storageImage http链接图片下载失败,src:" + base64Data + " code:" + code + " msg:" + msg);
        } else if (bitmap == null) {
          ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "http链接生成的bitmap为空").setMsg("code=" + code + " msg=" + msg + " url=" + base64Data);
          listener.onFinish(new FinishData.Builder<String>(1, "保存出错", null).create(), errorBuilder);
          Logger.Companion.e("storageImage http链接生成的bitmap为空,src:" + base64Data + " code:" + code + " msg:" + msg);
        } else {
          storageImage2Galary(bitmap, fileSuffix, listener);
        }
      });
    } else if (base64Data.matches("^data:image/.+;base64,(.+)$")) {
      try {
        Log.d("ImageApiSave", "图片链接,src: base64");
        // Keeps only the capture group after ;base64,, so for data:image/png;base64,iVBOR the
        // decoder receives iVBOR. Because .+ is greedy, if ;base64, occurs twice the group starts
        // after the last occurrence.
        String base64Result = base64Data.replaceAll("^data:image/.+;base64,(.+)$", "$1");
        byte[] baseBytes = Base64.decode(base64Result, Base64.DEFAULT);
        // decodeByteArray returns null for bytes in no known image format, and that case is
        // answered as a save error rather than thrown.
        Bitmap bitmap = BitmapFactory.decodeByteArray(baseBytes, 0, baseBytes.length);
        if (bitmap == null) {
          ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "base64生成的bitmap为空").setMsg("base64=" + base64Result + " url=" + base64Data);
          listener.onFinish(new FinishData.Builder<String>(1, "保存出错", null).create(), errorBuilder);
          Logger.Companion.e("storageImage base64生成的bitmap为空,base64=" + base64Result + " url=" + base64Data);
        } else {
          storageImage2Galary(bitmap, fileSuffix, listener);
        }
      } catch (Exception e) {
        // Base64.decode throws IllegalArgumentException on bad padding or bad characters, and that
        // lands here.
        ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_EXCEPTION, "base64生成bitmap异常").setMsg("异常报错：" + e.getMessage());
        listener.onFinish(new FinishData.Builder<String>(1, "保存出错", null).create(), errorBuilder);
        Logger.Companion.e("storageImage base64生成bitmap异常:" + e.getMessage());
      }
    } else {
      Log.d("ImageApiSave", "图片链接非法,src:" + base64Data);
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_RUN, "url的数据不符合http或base64");
      listener.onFinish(new FinishData.Builder<String>(1001, "图片链接非法", null).create(), errorBuilder);
      Logger.Companion.e("storageImage url的数据不符合http或base64");
    }
  }

  /**
   * Writes the bitmap as JPEG at quality 100 and reports the result. Below Android 11 it goes to a
   * timestamped file in an app folder chosen as in takePicture; from Android 11 it is inserted
   * through MediaStore into the shared Pictures collection. Failure codes are 1 for file not
   * found, 2 for other I/O errors and 3 for other exceptions on the file path, and 1 for any
   * MediaStore or outer failure.
   */
  private void storageImage2Galary(Bitmap bitmap, String fileSuffix, ApiFinishListener<String> listener) {
    Uri uri;
    try {
      //1.本地路径保存
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        //第一步，获取缓存目录
        File dir;
        if (VersionUtil.isPrivateDirectory()) {
          dir = m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
          dir = new File(m_context.getCacheDir(), "咔嚓保");
        }
        if (!dir.exists()) {
          dir.mkdir();
        }
        //第二步， 赋值拍照的图片存储位置
        String fileName = System.currentTimeMillis() + fileSuffix;
        File file = new File(dir, fileName);
        try {
          FileOutputStream out = new FileOutputStream(file);
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.flush();
          out.close();
        } catch (FileNotFoundException e) {
          ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_EXCEPTION, "FileNotFoundException 保存报错").setMsg("异常报错：" + e.getMessage());
          listener.onFinish(new FinishData.Builder<String>(1, "保存出错", null).create(), errorBuilder);
          e.printStackTrace();
          Logger.Companion.e("storageImage2Galary FileNotFoundException 保存报错，" + e.getMessage());
          return;
        } catch (IOException e) {
          ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_EXCEPTION, "IOException 保存报错").setMsg("异常报错：" + e.getMessage());
          listener.onFinish(new FinishData.Builder<String>(2, "保存出错", null).create(), errorBuilder);
          e.printStackTrace();
          Logger.Companion.e("storageImage2Galary IOException 保存报错，" + e.getMessage());
          return;
        } catch (Exception e) {
          ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_EXCEPTION, "Exception 保存报错").setMsg("异常报错：" + e.getMessage());
          listener.onFinish(new FinishData.Builder<String>(3, "保存出错", null).create(), errorBuilder);
          e.printStackTrace();
          Logger.Companion.e("storageImage2Galary Exception 保存报错，" + e.getMessage());
          return;
        }
        // A file Uri for the scan broadcast below.
        uri = Uri.fromFile(file);
      } else {
        //2.使用媒体库保存
        try {
          String displayName = "kcb_image_" + System.currentTimeMillis() + ".jpg";
          ContentValues contentValues = new ContentValues();
          contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
          contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
          contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
          // RELATIVE_PATH places the new row under Pictures in shared storage; any failure in the
          // insert or the write is caught below and reported with code 1.
          uri = m_context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
          OutputStream fos = m_context.getContentResolver().openOutputStream(uri);
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          fos.close();
        } catch (Exception e) {
          ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_EXCEPTION, "bitmap保存报错异常").setMsg("异常报错：" + e.getMessage());
          listener.onFinish(new FinishData.Builder<String>(1, "保存出错", null).create(), errorBuilder);
          e.printStackTrace();
          Logger.Companion.e("storageImage2Galary bitmap保存失败，" + e.getMessage());
          return;
        }
      }
      //发送刷新图库的广播
      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      // The media-scan broadcast is sent on both paths, with a file Uri below Android 11 and the
      // content Uri from Android 11 on; success, code 0, is reported only after it is sent.
      intent.setData(uri);
      m_context.sendBroadcast(intent);
      listener.onFinish(new FinishData.Builder<String>(0, "保存成功", null).create(), null);
    } catch (Exception e) {
      // Catches anything outside the inner handlers, such as a failing broadcast, and replies with
      // the exception's message as the text.
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_EXCEPTION, "总体 Exception 保存报错").setMsg("异常报错：" + e.getMessage());
      listener.onFinish(new FinishData.Builder<String>(1, e.getMessage(), null).create(), errorBuilder);
      return;
    }
  }

  /**
   * Opens the PictureSelector gallery for the pending preview. isCamera decides whether the
   * gallery offers a camera entry, and that entry is further limited to image mode. The result
   * returns under INTENT_REQUEST_IMAGE.
   */
  private void previewInner(boolean isCamera) {
    if (m_lastPreviewContext == null) {
      return;
    }
    String countStr = m_lastPreviewContext.getStringParameter("count");
    String accept = m_lastPreviewContext.getStringParameter("accept");
    //默认“9”
    int maxSelectNum = 9;
    // count wins when set, and an unparsable count keeps 9; with no count, multi equal to 0 means
    // 1. For example, count 3 gives 3 with multi-select, count 1 or no count with multi 0 gives
    // single-select, and count abc gives 9.
    if (countStr == null || countStr.isEmpty()) {
      if ("0".equals(m_lastPreviewContext.getStringParameter("multi"))) {
        maxSelectNum = 1;
      }
    } else {
      try {
        maxSelectNum = Integer.parseInt(countStr);
      } catch (NumberFormatException e) {
        //NOP
      }
    }

    //如果accept为空或者包含image，则为true
    boolean previewImage = accept == null || accept.isEmpty() || accept.contains("image/") ? true : false;
    //如果accept为空字符串或者包含video，则为true
    boolean previewVideo = accept != null && (accept.isEmpty() || accept.contains("video/")) ? true : false;
    boolean previewAudio = accept != null && (accept.isEmpty() || accept.contains("audio/")) ? true : false;
    Log.e("imageApi" ,"accept: " + accept + " previewImage：" + previewImage + " previewVideo:" + previewVideo +" previewAudio:" + previewAudio);
    int mediaType;
    if (previewImage && previewVideo) {
      mediaType = PictureMimeType.ofAll();
    } else if (previewVideo) {
      mediaType = PictureMimeType.ofVideo();
    } else if (previewAudio) {
      mediaType = PictureMimeType.ofAudio();
    } else {
      mediaType = PictureMimeType.ofImage();
    }
    // 1 单选，2 多选
    int selectType = 1;
    // Mode 2 is used for any limit above 1; a limit of 0 or less stays in mode 1.
    if (maxSelectNum > 1) {
      selectType = 2;
    }
    // The library's crop and compression are off; onActivityResult compresses the returned paths
    // with the call's own size limits unless format is url.
    PictureSelector.create(m_context.getCurrentActivity())
      .openGallery(mediaType)// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
      .theme(R.style.picture_xys_style)
      .maxSelectNum(maxSelectNum)
      .minSelectNum(1)
      .selectionMode(selectType)
      .previewImage(previewImage)
      .previewVideo(previewVideo)
      .enablePreviewAudio(previewAudio)
      .isCamera(isCamera && previewImage)
      .isZoomAnim(true)
      .sizeMultiplier(0.5f) // glide 加载图片大小 0~1之间 如设置 .glideOverride()无效
      .setOutputCameraPath("/咔嚓保")
      .enableCrop(false)
      .compress(false)
      .isGif(false)
      .selectionMedia(null)
      .previewEggs(true)
      .forResult(Constant.INTENT_REQUEST_IMAGE);
  }

  /**
   * Resumes the pending call after a prompt grants permission, choosing the step by request code.
   * The pending context stays in place for the resumed flow, except for the storage save, which
   * restarts storage from the top. Clearing m_hasLaunchPermission turns the busy check back on.
   */
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    if (m_lastPreviewContext == null) {
      return;
    }
    Log.d("ImageApi", "onPermissionsGranted");
    m_hasLaunchPermission = false;
    // Storage granted for a preview: the picker opens whatever sourceType was given, with the
    // camera entry shown unless CAMERA is missing and the camera prompt was denied before.
    if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION) {
      //判断是否已经授予过相机的权限
      String[] perm = {Manifest.permission.CAMERA};
      if (EasyPermissions.hasPermissions(m_context, perm)) {
        previewInner(true);
      } else if (!m_hasCanceledImagePermission) {
        previewInner(true);
      } else {
        previewInner(false);
      }
    } else if (requestCode == Constant.INTENT_REQUEST_IMAGE_PERMISSION) {
      // Only a camera-only preview asks for this, so the grant goes on to its capture.
      String accept = m_lastPreviewContext.getStringParameter("accept");
      if (accept != null && accept.contains("video/")) {
        takeVideo();
      } else {
        takePicture();
      }
    } else if (requestCode == Constant.INTENT_REQUEST_STORAGE_PERMISSION) {
      // Cleared before calling storage so that storage sets the field itself if it must wait
      // again, and otherwise the call does not stay pending.
      ApiContext storageContext = m_lastPreviewContext;
      m_lastPreviewContext = null;
      storage(storageContext);
    } else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_SHOOT) {
      // The call's type parameter is not read again; face is the only type takePortrait launches.
      takePortrait("face");
    }
  }

  /**
   * Answers the pending call with a permission error for each of the four request codes handled
   * here, then clears it; any other code leaves the call pending.
   */
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    if (m_lastPreviewContext == null) {
      return;
    }
    Log.d("ImageApi", "onPermissionsDenied");
    m_hasLaunchPermission = false;
    if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION) {
      Toast.makeText(m_context.getApplicationContext(), "上传图片需要读取存储权限", Toast.LENGTH_SHORT).show();
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_PERMISSION, "上传图片需要读取存储权限");
      m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "上传图片需要读取存储权限", "").create(), errorBuilder);
      // 无论是否成功都必须为null！
      m_lastPreviewContext = null;
      Logger.Companion.w("ImageApi 用户拒绝提供存储权限");
    } else if (requestCode == Constant.INTENT_REQUEST_IMAGE_PERMISSION) {
      // Remembered so that later previews stop prompting for the camera.
      m_hasCanceledImagePermission = true;
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_PERMISSION, "上传图片需要拍照权限");
      m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "上传图片需要拍照权限", "").create(), errorBuilder);
      m_lastPreviewContext = null;
    } else if (requestCode == Constant.INTENT_REQUEST_STORAGE_PERMISSION) {
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_PERMISSION, "保存图片需要存储权限");
      m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "保存图片需要存储权限", null).create(), errorBuilder);
      m_lastPreviewContext = null;
    } else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_SHOOT) {
      Toast.makeText(m_context.getApplicationContext(), "拍照需要存储权限和摄像机权限", Toast.LENGTH_SHORT).show();
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_PERMISSION, "拍照需要存储权限和摄像机权限");
      m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "拍照需要存储权限和摄像机权：", "").create(), errorBuilder);
      // 无论是否成功都必须为null！
      m_lastPreviewContext = null;
      Logger.Companion.w("ImageApi 用户拒绝提供存储权限和摄像机权限");
    }
  }

  /**
   * Receives every activity result of the bridge. Only the five request codes started by this
   * class pass the filter, and a result that arrives with nothing pending is dropped.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != Constant.INTENT_REQUEST_IMAGE
        && requestCode != Constant.INTENT_REQUEST_IMAGE_CAMERA
        && requestCode != Constant.INTENT_REQUEST_VIDEO_CAMERA
        && requestCode != Constant.INTENT_REQUEST_CAMERA_PORTRAIT
        && requestCode != Constant.INTENT_REQUEST_STORAGE_PERMISSION) {
      return;
    }
    if (m_lastPreviewContext == null) {
      return;
    }
    // The write-settings screen of storage: its outcome does not matter to the save.
    if (requestCode == Constant.INTENT_REQUEST_STORAGE_PERMISSION) {
      // Cleared before saving; src and referer are read again from the stored call.
      ApiContext storageContext = m_lastPreviewContext;
      m_lastPreviewContext = null;
      storageImage(storageContext.getStringParameter("src"), storageContext.getStringParameter("referer"), (finishData, errorData) -> {
        storageContext.setReturn(finishData, errorData);
      });
      return;
    }
    // RESULT_CANCELED from the picker, either camera or the face screen is answered as a user
    // cancel here, so disposeCameraPortraitResult never receives it.
    if (resultCode == Activity.RESULT_CANCELED) {
      ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_RUN, "用户取消查看图片");
      m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "用户取消查看图片", "").create(), errorBuilder);
      // 无论是否成功都必须为null！
      m_lastPreviewContext = null;
      Logger.Companion.w("ImageApi 用户取消查看图片");
      return;
    }
    // Compression limits come from the pending call. maxWidth and maxHeight default to 1920 and
    // maxSize to s_maxImageSize, and any unparsable value keeps its default. For example, maxSize
    // 500 with no maxWidth or maxHeight gives 1920 by 1920 at 500.
    String viewmaxWidth = m_lastPreviewContext.getStringParameter("maxWidth");
    String viewmaxHeigth = m_lastPreviewContext.getStringParameter("maxHeight");
    String viewmaxKB = m_lastPreviewContext.getStringParameter("maxSize");
    int viewmaxKBValue = s_maxImageSize;
    int viewmaxWidthValue = 1920;
    int viewmaxHeightValue = 1920;
    if (viewmaxWidth != null && !viewmaxWidth.isEmpty()) {
      try {
        viewmaxWidthValue = Integer.parseInt(viewmaxWidth);
      } catch (NumberFormatException e) {
        //NOP
      }
    }
    if (viewmaxHeigth != null && !viewmaxHeigth.isEmpty()) {
      try {
        viewmaxHeightValue = Integer.parseInt(viewmaxHeigth);
      } catch (NumberFormatException e) {
        //NOP
      }
    }
    if (viewmaxKB != null && !viewmaxKB.isEmpty()) {
      try {
        viewmaxKBValue = Integer.parseInt(viewmaxKB);
      } catch (NumberFormatException e) {
        // NOP
      }
    }
    // Photo capture: format url returns the file path in a one-item array without compression.
    // Otherwise the file is compressed and re-encoded as a JPEG data URL at quality 80, also
    // inside a one-item array.
    if (requestCode == Constant.INTENT_REQUEST_IMAGE_CAMERA) {
      if (mFilePath == null || mFilePath.isEmpty()) {
        ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "用户取消查看图片，takePicture图片地址为空");
        m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "用户取消查看图片", "").create(), errorBuilder);
        // 无论是否成功都必须为null！
        m_lastPreviewContext = null;
        Logger.Companion.w("ImageApi 用户未选择图片");
      } else {
        if ("url".equals(m_lastPreviewContext.getStringParameter("format"))) {
          WritableArray resultURL = Arguments.createArray();
          resultURL.pushString(mFilePath);
          m_lastPreviewContext.setReturn(new FinishData.Builder<WritableArray>(0,"",resultURL).create(), null);
          m_lastPreviewContext = null;
        } else {
          Image.compressImages(m_context, mFilePath, viewmaxWidthValue, viewmaxHeightValue, viewmaxKBValue,
              (code, message, bitmap) -> {
                if (code == 0) {
                  //base64压缩第二步：把压缩的文件保存到内存
                  ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                  try {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                    //base64压缩第三步：把压缩的内存文件转换成base64
                    String base64 = "data:image/jpg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    //base64压缩第四步：返回给JSBridge
                    WritableArray resultBase64 = Arguments.createArray();
                    resultBase64.pushString(base64);
                    m_lastPreviewContext.setReturn(new FinishData.Builder<WritableArray>(0, "", resultBase64).create(), null);
                  } catch (IOException e) {
                    e.printStackTrace();
                    ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_EXCEPTION, "图片base64 bitmap转换异常").setMsg("异常报错：" + e.getMessage());
                    m_lastPreviewContext.setReturn(new FinishData.Builder<String>(10001, "加载图片失败", "").create(), errorBuilder);
                    Logger.Companion.e("ImageApi 图片base64 bitmap转换异常:" + e.getMessage());
                  }finally {
                    m_lastPreviewContext = null;
                  }
                } else {
                  ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_RUN, "加载图片失败");
                  m_lastPreviewContext.setReturn(new FinishData.Builder<String>(10001, "加载图片失败", "").create(), errorBuilder);
                  m_lastPreviewContext = null;
                  Logger.Companion.e("ImageApi 图片压缩失败, code:" + code + " msg:" + message);
                }
              });
        }
      }
    } else if (requestCode == Constant.INTENT_REQUEST_VIDEO_CAMERA) {
      if (mFilePath == null || mFilePath.isEmpty()) {
        ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "用户取消查看图片，takeVideo图片地址为空");
        m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "用户取消查看图片", "").create(), errorBuilder);
        // 无论是否成功都必须为null！
        m_lastPreviewContext = null;
        Logger.Companion.w("ImageApi 用户未选择图片");
      } else {
        WritableArray result = Arguments.createArray();
        result.pushString(mFilePath);
        m_lastPreviewContext.setReturn(new FinishData.Builder<WritableArray>(0, "", result).create(), null);
        m_lastPreviewContext = null;
      }
    } else if (requestCode == Constant.INTENT_REQUEST_IMAGE) {
      // 图片选择结果回调
      List<LocalMedia> localMediaList = PictureSelector.obtainMultipleResult(data);
      // An empty selection is answered as a user cancel.
      if (localMediaList.isEmpty()) {
        ErrorData.Builder errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_CHECK, "用户取消查看图片，图片列表为空");
        m_lastPreviewContext.setReturn(new FinishData.Builder<String>(1, "用户取消查看图片", "").create(), errorBuilder);
        // 无论是否成功都必须为null！
        m_lastPreviewContext = null;
        Logger.Companion.w("ImageApi 用户未选择图片");
      } else {
        // Paths are collected first. With format url they are the reply; otherwise their count
        // tells the shared listener when the last compression has finished.
        WritableArray localMediaUrls = Arguments.createArray();
        for (int i = 0, n = localMediaList.size(); i < n; i++) {
          LocalMedia localMedia = localMediaList.get(i);
            localMediaUrls.pushString(localMedia.getPath());
        }
        if("url".equals(m_lastPreviewContext.getStringParameter("format"))){
          LogUtil.d("ImageApiTrace", "回调：" + localMediaUrls);
          m_lastPreviewContext.setReturn(new FinishData.Builder<WritableArray>(0, "", localMediaUrls).create(), null);
            // 无论是否成功都必须为null！
          m_lastPreviewContext = null;
        }else{
          // Adding one element to a list serves as a counter, since the lambda can capture only
          // effectively final locals. Each callback, success or failure, adds one, and the reply
          // is sent once, when the count reaches the number of paths.
          List<Integer> finishedFileNum = new ArrayList<>();
          // The first failed compression, if any, gives the reply its code and message.
          List<Integer> failCodes = new ArrayList<>();
          List<String> failMsgs = new ArrayList<>();
          WritableArray localMediaBase64s = Arguments.createArray();
          FinishListener<Bitmap> listener = (code, msg, bitmap) -> {
            finishedFileNum.add(1);
            if (code == 0) {
              //base64压缩第二步：把压缩的文件保存到内存
              ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
              bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
              try {
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
                //base64压缩第三步：把压缩的内存文件转换成base64
                String base64 = "data:image/jpg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                //base64压缩第四步：返回给JSBridge
                localMediaBase64s.pushString(base64);
              } catch (IOException e) {
                // An encoding IOException counts toward completion but records no failure code, so
                // that image is left out of the array without changing the reply code.
                e.printStackTrace();
                Logger.Companion.e("ImageApi 图片压缩异常：" + e.getMessage());
              }
            } else {
              failCodes.add(code);
              failMsgs.add(msg);
              Logger.Companion.e("ImageApi 图片压缩失败, code:" + code + " msg:" + msg);
            }
            // 全部图片处理完成后再回调
            if (finishedFileNum.size() == localMediaUrls.size()) {
              // With no failures, the code and message of the last callback are used, and those
              // belong to a success. With any failure, the first recorded failure wins, and the
              // array still carries the images that succeeded, in callback order. For example,
              // three images where the second fails with code 5 get reply code 5 and two data
              // URLs.
              int replyCode = failCodes.isEmpty() ? code : failCodes.get(0);
              String replyMsg = failMsgs.isEmpty() ? msg : failMsgs.get(0);
              ErrorData.Builder errorBuilder = null;
              if (replyCode != 0) {
                errorBuilder = new ErrorData.Builder(ApiCommon.ERROR_RUN, replyMsg).setMsg("执行异常：" + replyMsg + " ");
              }
              m_lastPreviewContext.setReturn(new FinishData.Builder<WritableArray>(replyCode, replyMsg, localMediaBase64s).create(), errorBuilder);
              m_lastPreviewContext = null;
            }
          };
          for (int i = 0, n = localMediaList.size(); i < n; i++) {
            LocalMedia localMedia = localMediaList.get(i);
            // Each LocalMedia is passed whole to Image.compressImages, which reports to the shared
            // listener.
            Image.compressImages(m_context, localMedia, viewmaxWidthValue, viewmaxHeightValue, viewmaxKBValue, listener);
          }
        }
      }
    } else if (requestCode == Constant.INTENT_REQUEST_CAMERA_PORTRAIT) {
      disposeCameraPortraitResult(resultCode, data);
    }
  }


  /**
   * 压缩图片，base64的形式回调
   * @param imgUrlPaths 图片地址
   * @param listener 图片回调
   */
  private void compressImageBase64(String imgUrlPaths, OnCompressListener listener) {
    // A null or empty path fails at once through error, without calling the compressor.
    if (TextUtils.isEmpty(imgUrlPaths)) {
      if (listener != null) {
        listener.error("图片地址为空");
      }
      return;
    }
    int viewmaxKBValue = s_maxImageSize;
    // Code 0 reaches success; IOException and any other code reach error.
    FinishListener<Bitmap> compressListener = (code, msg, bitmap) -> {
      if (code == 0) {
        //base64压缩第二步：把压缩的文件保存到内存
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        try {
          byteArrayOutputStream.flush();
          byteArrayOutputStream.close();
          //base64压缩第三步：把压缩的内存文件转换成base64
          String base64 = "data:image/jpg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
          //base64压缩第四步：返回给JSBridge
          if (listener != null) {
            listener.success(base64);
          }
        } catch (IOException e) {
          e.printStackTrace();
          if (listener != null) {
            listener.error(e.getMessage());
          }
        }
      } else if (listener != null) {
        listener.error(msg);
      }
    };
    // Fixed limits of 1920 by 1920 and s_maxImageSize, unlike the per-call limits used in
    // onActivityResult.
    Image.compressImages(m_context, imgUrlPaths, 1920, 1920, viewmaxKBValue, compressListener);
  }

  /**
   * Receives the outcome of compressImageBase64: success with a JPEG data URL, or error with a
   * message.
   */
  private interface OnCompressListener {
    void success(String base64);
    void error(String message);
  }
}
