/*
 * Turns a File into a Uri for sharing: above Android M it asks FileProvider for a content Uri
 * under the authority made of the package name plus ".fileProvider", otherwise it returns a plain
 * file Uri.
 */
package com.calledor.cps.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.calledor.cps.lib_common.utils.LogUtil;

import java.io.File;

public class UriUtil {
    /**
     * @param context 上下文内容
     * @param file    文件
     * @return Uri，文件转换后的uri
     * @description 将文件转换为uri
     */
    public static Uri parseUri(Context context, File file) {
        Uri uri;
        String authority = context.getApplicationContext().getPackageName() + ".fileProvider";
        LogUtil.d("Dragon_2538", "authority3 = " + authority);
        // Greater than M means API 24 and up, so API 23 itself still gets the file Uri.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(context, authority, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }
}
