/*
 * Builds paths in the app's external files directory and recognises image files by their name
 * suffix.
 */
package com.calledor.cps.util;

import android.content.Context;

import java.io.File;

public class FileUtil {

    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    public static File getDownloadFile(Context context, String fileName){
        // getExternalFilesDir returns null when external storage is unavailable, and File then
        // treats the name as a relative path.
        return new File(context.getExternalFilesDir(null), fileName);
    }

    public static boolean isImageFile(String fileName) {
        if (fileName == null) {
            return false;
        }

        // Matching ignores case, so "PHOTO.JPG" counts as an image. Only the suffix is checked,
        // not the file's contents.
        String lowerName = fileName.toLowerCase();

        for (String extension : IMAGE_EXTENSIONS) {
            if (lowerName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
