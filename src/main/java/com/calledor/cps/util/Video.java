/*
 * Downloads a video from a URL into app storage and reports its local path through a
 * FinishListener. From Android Q on the directory is the app's external Pictures files directory,
 * before that the internal files directory, and it is set to mode 755 before Network.getFile
 * writes into it. Progress callbacks are ignored.
 */
package com.calledor.cps.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Video {
  // 下载视频到本地目录，已存在时直接返回路径
  public static void getCacheVideoFromUrlAsync(Context context, String url, final FinishListener<String> listener) {
    File mediaStorageDir = null;
    if (VersionUtil.isPrivateDirectory()) {
      mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    } else {
      mediaStorageDir = new File(context.getFilesDir().getAbsolutePath());
    }
    if (!mediaStorageDir.exists()) mediaStorageDir.mkdir();
    try {
      // The process is awaited and then released, and its failure is ignored, so the download goes
      // ahead whatever chmod does.
      String[] command = {"chmod", "755", mediaStorageDir.getAbsolutePath()};
      ProcessBuilder builder = new ProcessBuilder(command);
      Process process = builder.start();
      process.waitFor();
      process.destroy();
    } catch (IOException | InterruptedException ioException) {
    }
    // The path is the directory plus video_ and System.currentTimeMillis(), and this one string is
    // both the download target and the path reported on success.
    final String videoUrl = mediaStorageDir.getAbsolutePath() +"/"+ "video_" + System.currentTimeMillis();

      File videoFile = new File(videoUrl);
      if (videoFile.exists()) {
        listener.onFinish(0, "", videoUrl);
        return;
      }

      Network.getFile(context, url, videoUrl, new FinishListener<Object>() {
        @Override
        public void onFinish(int errCode, String errMsg, Object data) {
          // A failed download passes the network code and message through with an empty path and
          // skips the chmod.
          if (errCode != 0) {
            listener.onFinish(errCode, errMsg, "");
            return;
          }
          try {
            // Mode 644 gives the owner read-write and everyone else read; a chmod failure is
            // ignored and success is still reported.
            String[] command = {"chmod", "644", videoUrl};
            ProcessBuilder builder = new ProcessBuilder(command);
            Process process = builder.start();
            process.waitFor();
            process.destroy();
          } catch (IOException | InterruptedException ioException) {
          }

          listener.onFinish(0, "", videoUrl);
        }
      }, new ProgressListener<Object>() {
        @Override
        public void onProgress(int current, int total, Object data) {
        }
      });
  }
}
