/*
 * Exposes JS-callable file operations to React Native: downloading a URL into the app's external
 * files directory, then sharing it to WeChat, opening it as a spreadsheet, or just returning its
 * local path. Each @ApiJsInterface method reads its parameters from an ApiContext and answers
 * through setReturn, with 0 for success and 1 for failure, usually from inside
 * Network.downloadFile's completion callback rather than before returning. shareFile and showExcel
 * need storage permission; when it is missing they park their ApiContext in m_lastPreviewContext
 * and request it, and the permission and activity-result handlers later resume or reject that
 * parked call. Local names come from disposeFileName, and opening goes through openXlsx.
 */
package com.calledor.cps.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.RNFetchBlob.Utils.FileProvider;
import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.common.PermissionData;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.lib_common.utils.DiskStatus;
import com.calledor.cps.lib_common.utils.LogUtil;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.util.FileUtil;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.Network;
import com.calledor.cps.util.ShareUtils;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class FileApi {
    private ReactContext m_context;

    public FileApi(ReactContext context) {
        m_context = context;
        // Registering here routes activity results for this React context into onActivityResult,
        // which can resume a parked Excel preview; new intents are ignored.
        context.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                FileApi.this.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onNewIntent(Intent intent) {
            }
        });
    }

    /**
     * A pending Excel preview is cleared and then retried once, so a later result with the same
     * code does not replay it, while a retry that asks again keeps its call waiting.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL) {
            if (m_lastPreviewContext != null) {
                ApiContext context = m_lastPreviewContext;
                m_lastPreviewContext = null;
                showExcel(context);
            }
        }
    }

    /**
     * Resumes the parked call once permission is granted: the Excel code reruns showExcel and then
     * clears the slot, while the share code reruns shareFile, whose finally block clears the slot
     * once it gets past its own permission check.
     */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL) {
            if (m_lastPreviewContext != null) {
                showExcel(m_lastPreviewContext);
                m_lastPreviewContext = null;
            }
        } else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            if (m_lastPreviewContext != null) {
                shareFile(m_lastPreviewContext);
            }
        }
    }

    /**
     * On denial the parked call gets a toast and is rejected with code 1, and the slot is cleared
     * so a later result cannot answer the same call a second time.
     */
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL) {
            if (m_lastPreviewContext != null) {
                Toast.makeText(m_context.getApplicationContext(), "查看文件需要读取存储权限", Toast.LENGTH_SHORT).show();
                m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限");
                m_lastPreviewContext = null;
            }
        } else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            if (m_lastPreviewContext != null) {
                Toast.makeText(m_context.getApplicationContext(), "分享文件需要读取存储权限", Toast.LENGTH_SHORT).show();
                m_lastPreviewContext.setReturn(1, "分享文件需要读取存储权限");
                m_lastPreviewContext = null;
            }
        }
    }

    /**
     * shareFile stores every call here at entry, while showExcel stores a call only when it must
     * ask for permission; a newer call replaces an older one.
     */
    private ApiContext m_lastPreviewContext;


    /**
     * 下载文件并使用微信分享
     */
    @ApiJsInterface
    public void shareFile(ApiContext context) {
        // Stored before the check so that onPermissionsGranted can rerun this same call once the
        // user allows storage access.
        m_lastPreviewContext = context;
        String[] permission = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // The permission request is made only when external storage is mounted; otherwise the
        // download goes ahead unchecked, and the early return leaves the call parked for the
        // permission handlers.
        if (DiskStatus.externalMemoryAvailable()) {
            if (!EasyPermissions.hasPermissions(m_context, permission)) {
                PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "上传图片需要存储权限", Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION, new PermissionData[]{PermissionData.EXTERNAL});
                return;
            }
        }
        try {
            String fileName = context.getStringParameter("fileName");
            String destination = context.getStringParameter("url");
            if (!destination.equals("")) {
                // The local name comes from the last path segment with any query cut off, e.g.
                // a/b/report.pdf?v=2 gives report.pdf, unless fileName supplies a usable name.
                String lastPathSegment = destination.substring(destination.lastIndexOf("/") + 1);
                lastPathSegment = lastPathSegment.split("\\?")[0];
                String name = disposeFileName(fileName, lastPathSegment);
                File file = FileUtil.getDownloadFile(m_context, name);
                String path = file.getAbsolutePath();
                Log.e("Dragon_file", "相关内容\n name = " + name + " \n url = " + destination + " \n absolutePath = " + path);
                // The download is asynchronous and the call is answered from this callback; on
                // success the file goes to WeChat sharing, passing the path string for images and
                // the File itself otherwise.
                Network.downloadFile(m_context, destination, path, (code, msg, data) -> {
                    WritableMap o = Arguments.createMap();
                    Log.e("Dragon_file", "文件下载完毕 = " + path);

                    if (code == 0) {
                        if (FileUtil.isImageFile(name)) {
                            ShareUtils.shareWechatFriend(m_context.getCurrentActivity(), path);
                        } else {
                            ShareUtils.shareWechatFriend(m_context.getCurrentActivity(), file);
                        }
                        context.setReturn(0, "", o);
                    } else {
                        context.setReturn(1, "", o);
                        // A failed download removes whatever partial file was written at the
                        // target path.
                        file.delete();
                    }
                });
            } else {
                context.setReturn(1, "缺少目标地址");
            }
        } catch (Exception e) {
            context.setReturn(1, "异常报错");
            Log.e("Dragon", "异常报错 = " + e.getMessage());
        } finally {
            // Runs as soon as the download has been handed off, before the callback fires, so the
            // slot is already clear by then; errors thrown earlier are answered with code 1 in the
            // catch above.
            m_lastPreviewContext = null;
        }
    }

    @ApiJsInterface
    public void showExcel(ApiContext context) {
        String fileName = context.getStringParameter("fileName");
        String destination = context.getStringParameter("path");
        // Here path is the remote address to download, not a local file; an empty one is rejected
        // at once.
        if (destination.equals("")) {
            context.setReturn(1, "缺少目标地址");
            Logger.Companion.e("file_showExcel 缺少目标地址");
            return;
        } else if (!PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL})) {
            m_lastPreviewContext = context;
            PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "", Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL, new PermissionData[]{PermissionData.EXTERNAL});
            Logger.Companion.w("file_showExcel 用户未提供存储权限");
            return;
        }
        try {
            // Unlike shareFile, no query string is stripped, so a/sheet.xlsx?t=1 yields the
            // segment sheet.xlsx?t=1 unless fileName gives a name with an extension.
            String lastPathSegment = destination.substring(destination.lastIndexOf("/") + 1);
            String name = disposeFileName(fileName, lastPathSegment);
            Log.e("Dragon", "name = " + name + "  path = " + destination);
            File file = getDownloadFile(m_context, name);
            Network.downloadFile(m_context, destination, file.getAbsolutePath(), new FinishListener<Object>() {
                @Override
                public void onFinish(int code, String msg, Object data) {
                    WritableMap o = Arguments.createMap();
                    Log.e("Dragon", "文件下载完毕 = " + file.getAbsolutePath());
                    if (code == 0) {
                        try {
                            // Opening can throw, for example when no app handles the view intent,
                            // so it has its own catch that answers the call with code 1 from
                            // inside the callback.
                            openXlsx(m_context, file);
                            context.setReturn(0, "", o);
                        } catch (Exception e) {
                            context.setReturn(1, "异常报错");
                            Logger.Companion.e("file_showExcel 异常报错：" + e.getMessage());
                        }
                    } else {
                        context.setReturn(1, "", o);
                        Logger.Companion.e("file_showExcel 执行失败： code:" + code + " msg:" + msg);
                        // Removing the partial file matters because downloadFile treats an
                        // existing file of the same name in this directory as a finished download.
                        file.delete();
                    }
                }
            }, (written, total, data) -> {
                // The percentage is computed in double before the int cast, e.g. 512 of 2048 bytes
                // gives 25; a total of 0 yields NaN or Infinity, which the cast turns into 0 or
                // Integer.MAX_VALUE, affecting only this log line.
                int percent = (int) ((double) written / total * 100.0);
                Log.e("Dragon", "下载进度 = " + percent);
            });
        } catch (Exception e) {
            context.setReturn(1, "异常报错");
            Log.e("Dragon", "异常报错 = " + e.getMessage());
            Logger.Companion.e("file_showExcel 异常报错：" + e.getMessage());
        }
    }

    @ApiJsInterface
    public void downloadFile(ApiContext context) {
        // Answers with the absolute local path of the file, named after the URL's last segment
        // with any query left in the name.
        String destination = context.getStringParameter("path");
        String fresh = context.getStringParameter("fresh");
        if (destination.equals("")) {
            context.setReturn(1, "缺少目标地址");
            Logger.Companion.e("file_downloadFile 缺少目标地址");
            return;
        }
        try {
            String name = destination.substring(destination.lastIndexOf("/") + 1);
            File file = getDownloadFile(m_context, name);
            boolean exists = file.exists();
            // A cached file is returned without downloading only when it exists and fresh is
            // non-empty; with fresh empty or absent the file is fetched again every time.
            if (exists && !TextUtils.isEmpty(fresh)) {
                Log.e("Dragon", "文件已存在 = " + file.getAbsolutePath());
                context.setReturn(0, "", file.getAbsolutePath());
                return;
            }
            Network.downloadFile(m_context, destination, file.getAbsolutePath(), (code, msg, data) -> {
                if (code == 0) {
                    Log.e("Dragon", "文件下载完毕 = " + file.getAbsolutePath());
                    context.setReturn(0, "文件下载完毕", file.getAbsolutePath());
                } else {
                    context.setReturn(1, "文件下载失败", "");
                    Logger.Companion.e("file_downloadFile 执行失败： code:" + code + " msg:" + msg);
                    file.delete();
                }
            }, (written, total, data) -> {
                int percent = (int) ((double) written / total * 100.0);
                Log.e("Dragon", "下载进度 = " + percent);
            });
        } catch (Exception e) {
            context.setReturn(1, "异常报错：" + e.getMessage());
            Logger.Companion.e("file_downloadFile 异常报错：" + e.getMessage());
        }
    }

    @ApiJsInterface
    public void showFile(ApiContext context) {
        String filePath = context.getStringParameter("filePath");
        if (filePath.equals("")) {
            context.setReturn(1, "缺少目标地址");
            Logger.Companion.e("file_showFile 缺少目标地址");
            return;
        }
        try {
            File file = new File(filePath);
            // Opens an already local file; every file goes to the viewer with openXlsx's
            // spreadsheet MIME type, whatever its extension.
            if (file.exists()) {
                openXlsx(m_context, file);
                context.setReturn(0, "打开了文件", "");
            } else {
                context.setReturn(1, "文件不存在", "");
                Logger.Companion.e("file_showFile 文件不存在");
            }
        } catch (Exception e) {
            context.setReturn(1, "异常报错");
            Logger.Companion.e("file_showFile 异常报错：" + e.getMessage());
        }
    }

    private void openXlsx(Context context, File file) {
        // A content URI from the FileProvider authority derived from the package name, plus the
        // read grant, lets the receiving app read a file in this app's storage; the activity is
        // started from the React context's current activity, so a null current activity throws
        // into the caller's catch.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
        LogUtil.d("Dragon_2538", "authority1 = " + authority);
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        intent.setDataAndType(uri, "application/vnd.ms-excel");
        m_context.getCurrentActivity().startActivity(intent);
    }


    private File getDownloadFile(Context context, String fileName) {
        // Names resolve inside the app-specific external files directory of m_context.
        File path = m_context.getExternalFilesDir(null);
        return new File(path, fileName);
    }

    /**
     * Prefers the caller's fileName, reduced to its last path component, but only when it has an
     * extension dot that is neither first nor last; otherwise the URL segment is used. Examples:
     * docs/Q1.xlsx gives Q1.xlsx, while report, .hidden and report. all fall back to the segment.
     */
    private String disposeFileName(String fileName, String lastPathSegment) {
        String name = lastPathSegment;
        if (!TextUtils.isEmpty(fileName)) {
            String baseName = new File(fileName).getName();
            int index = baseName.lastIndexOf('.');
            if (index <= 0 || index >= baseName.length() - 1) {
                name = lastPathSegment;
            } else {
                name = baseName;
            }
        }
        return name;
    }

}
