package com.calledor.cps.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;

/**
 * Hands a file to WeChat's "send to friend" screen.
 */
public class ShareUtils {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_SHARE_UI = "com.tencent.mm.ui.tools.ShareImgUI";

    public static void shareWechatFriend(Activity activity, String path) {
        share(activity, new File(path), "image/*");
    }

    public static void shareWechatFriend(Activity activity, File file) {
        share(activity, file, "*/*");
    }

    private static void share(Activity activity, File file, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The component is set explicitly, so nothing else can handle the intent. When WeChat is
        // missing, startActivity throws ActivityNotFoundException.
        intent.setComponent(new ComponentName(WECHAT_PACKAGE, WECHAT_SHARE_UI));
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, UriUtil.parseUri(activity, file));
        // The read grant lets WeChat open the uri given in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
