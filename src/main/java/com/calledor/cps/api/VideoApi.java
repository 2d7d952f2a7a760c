/*
 * Saves a video from an http or https URL into the device gallery for a bridge call. storage
 * checks free space, the src parameter and storage permission, then storageVideo downloads through
 * Video.getCacheVideoFromUrlAsync into a cached file. storage2Galary copies that file into an app
 * or public folder, deletes the cached copy, inserts a MediaStore row and broadcasts a scan. The
 * outcome reaches the JS call through a FinishListener: code 0 on success, and a nonzero code with
 * a message otherwise.
 */
package com.calledor.cps.api;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.common.PermissionData;
import com.facebook.react.bridge.ReactContext;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.lib_common.utils.DiskStatus;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.VersionUtil;
import com.calledor.cps.util.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import pub.devrel.easypermissions.EasyPermissions;

public class VideoApi {
    private ReactContext m_context;

    public VideoApi(ReactContext reactContext) {
        this.m_context = reactContext;
    }
    @ApiJsInterface
    public void storage(final ApiContext context){
        //检查内存大小
        long availableByte = 0;
        // Uses the external free space when that storage is mounted, otherwise the internal free
        // space.
        if (DiskStatus.externalMemoryAvailable()) {
            availableByte = DiskStatus.getAvailableExternalMemorySize();
        } else {
            availableByte = DiskStatus.getAvailableInternalMemorySize();
        }
        // 至少需要 10MB 可用空间
        if (availableByte <= 10485760L) {
            Toast.makeText(m_context.getApplicationContext(), "空间不足，无法保存图片，请及时清理空间", Toast.LENGTH_LONG).show();
            Logger.Companion.e("VideoApi_storage "+"空间不足");
            context.setReturn(1, "空间不足");
            return;
        }

        // The parameter is checked after the space check, so low space is reported first.
        final String src = context.getStringParameter("src");
        if (src == null || src.isEmpty()){
            context.setReturn(1, "参数错误");
            Logger.Companion.e("VideoApi_storage "+"参数错误");
            return;
        }
        if (DiskStatus.externalMemoryAvailable()) {
            //扩展存储可用

            Log.d("david", "扩展存储可用");
            // Both read and write must be granted before saving on external storage.
            if (EasyPermissions.hasPermissions(m_context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                storageVideo(src, new FinishListener<String>() {
                    @Override
                    public void onFinish(int code, String msg, String result) {
                        Log.d("koma 阿萨德发", "code:" + code + msg + result);
                        context.setReturn(code, msg, result);
                        if(code != 0){
                            Logger.Companion.e("VideoApi_storage1 "+"执行异常： code:"+code+" msg:"+msg);
                        }
                    }
                });
            } else {
                Log.d("ImageApi", "request permission");
                //存储权限
                PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "保存图片需要存储权限", Constant.INTENT_REQUEST_VIDEO_STORAGE_PERMISSION, new PermissionData[]{PermissionData.EXTERNAL});
            }
        } else {//临时存储
            // Without external storage, on 6.0 and above the app needs the write-settings grant.
            // If it is missing, the system settings page for this package opens instead of saving.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//是否是6.0以上系统
                if (!Settings.System.canWrite(m_context)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + m_context.getPackageName()));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    m_context.getCurrentActivity().startActivityForResult(intent, Constant.INTENT_REQUEST_VIDEO_STORAGE_PERMISSION);
                } else {
                    storageVideo(src, new FinishListener<String>() {
                        @Override
                        public void onFinish(int code, String msg, String result) {
                            context.setReturn(code, msg, result);
                            if(code != 0){
                                Logger.Companion.e("VideoApi_storage2 "+"执行异常： code:"+code+" msg:"+msg);
                            }
                        }
                    });
                }
            } else {
                storageVideo(src, new FinishListener<String>() {
                    @Override
                    public void onFinish(int code, String msg, String result) {
                        context.setReturn(code, msg, result);
                        if(code != 0){
                            Logger.Companion.e("VideoApi_storage3 "+"执行异常： code:"+code+" msg:"+msg);
                        }
                    }
                });
            }
        }
    }

    public void storageVideo(String url, final FinishListener<String> listener) {
        //获取视频链接
        if (url.matches("^(http|https)://.+$")) {//网络视频
            Log.d("koma", "网络视频链接,src:" + url);

            Video.getCacheVideoFromUrlAsync(m_context, url, new FinishListener<String>() {
                @Override
                public void onFinish(int code, String msg, final String data) {
                    // A download error is passed on unchanged, with a null result.
                    if (code != 0) {
                        listener.onFinish(code, msg, null);
                    } else {
                        Log.d("koma", "网络视频链接,data:" + data);
                        // data is the path of the downloaded cached file, which is then copied
                        // into the gallery.
                        storage2Galary(data,listener);
                    }
                }
            });
            //下载到文件，再保存
        } else {
            Log.d("koma", "视频链接非法,src:" + url);
            listener.onFinish(1001, "视频链接非法", null);

        }
    }

    private void storage2Galary(String filePath,final FinishListener<String> listener) {
        try {
            // A null path from the download step is reported as code 1.
            if (filePath == null) {
                listener.onFinish(1, "保存出错", null);
                return;
            }

            File fileRoot;
            if (VersionUtil.isPrivateDirectory()) {
                // On this branch the file is staged in the app's own Pictures folder, and its
                // bytes are copied into the media store further down.
                fileRoot = m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            } else {
                // Before Android 10 the media table points at the file itself, so it must lie in
                // shared storage where the gallery can read it.
                fileRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            }

            if (!fileRoot.exists()) {
                fileRoot.mkdir();
            }

            // The file name is the current time in milliseconds plus .mp4.
            String fileName = System.currentTimeMillis() + ".mp4";
            File file = new File(fileRoot, fileName);

            try (FileInputStream bis = new FileInputStream(filePath);
                 FileOutputStream bos = new FileOutputStream(file)) {

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, length);
                }
                bos.flush();
                //删除buffer中的视频

                deleteFile(filePath);
            } catch (FileNotFoundException fnfe) {
                // Codes: 1 for a missing file, 2 for other I/O errors, 3 for anything else.
                // FileNotFoundException must be caught before IOException because it is a subclass
                // of it.
                listener.onFinish(1, "保存出错", null);
                fnfe.printStackTrace();
                return;
            } catch (IOException e) {
                listener.onFinish(2, "保存出错", null);
                e.printStackTrace();
                return;
            } catch (Exception e) {
                listener.onFinish(3, "保存出错", null);
                e.printStackTrace();
                return;
            }

            //存到相册
            Log.d("koma", "保存至相册:" + file);

            ContentResolver cr = m_context.getContentResolver();
            long timemillis = System.currentTimeMillis();
            // Built after the copy, so SIZE holds the full length.
            ContentValues values = getVideoContentValues(m_context,file, timemillis);
            if (VersionUtil.isPrivateDirectory()) {
                // From Android 10 the media store takes no file path (_data): it is given the bytes, kept under Movies
                values.remove(MediaStore.Video.Media.DATA);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            }
            Log.d("koma", "localContentValues:" + values);
            Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values);
            Log.d("koma", "localUri:" + uri);
            if (VersionUtil.isPrivateDirectory()) {
                // The bytes go into the inserted media entry. The staged copy in the app folder is
                // not deleted.
                try (OutputStream out = cr.openOutputStream(uri)) {
                    Files.copy(file.toPath(), out);
                }
            }
            //通知图库
            m_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            listener.onFinish(0, "保存成功", null);
        } catch (Exception e) {
            // Any failure outside the copy is reported as code 1 with the exception's message.
            listener.onFinish(1, e.getMessage(), null);
        }

    }

    /**
     * MediaStore row: the file name as title and display name, fixed MIME video/mp4, the absolute
     * path in DATA, and the current length as SIZE. Call it only after the copy has finished. The
     * time taken is in milliseconds; the added and modified dates, in seconds.
     */
    public static ContentValues getVideoContentValues(Context context, File file, long timeMillis) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, timeMillis);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timeMillis / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, timeMillis / 1000);
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        return values;
    }
    /**
     * Returns true only if path is an existing regular file and deleting it succeeds; directories
     * and missing paths give false.
     */
    public boolean deleteFile(String path) {
        //删除文件
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }
}
