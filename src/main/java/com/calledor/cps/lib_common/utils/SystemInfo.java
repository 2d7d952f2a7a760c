package com.calledor.cps.lib_common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The app's version, market and screen, and small checks the other helpers share.
 */
public class SystemInfo {

    /** The versionName of the app's package, "" when it cannot be read. */
    public static String getVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getSdkVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    /** The market the package was built for: the manifest's meta-data "CHANNEL", "" without it. */
    public static String getMarket(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object market = info.metaData == null ? null : info.metaData.get("CHANNEL");
            return market == null ? "" : String.valueOf(market);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The screen width in pixels, or in dp when inDp is true. */
    public static int getScreenWidth(Context context, boolean inDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return inDp ? Math.round(metrics.widthPixels / metrics.density) : metrics.widthPixels;
    }

    /** True when the context is an activity, or wraps one, that is finishing or destroyed. */
    public static boolean isContextDestroy(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == null || base == context) {
                break;
            }
            context = base;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return context == null;
    }

    /** The lower-case hex MD5 of the UTF-8 text, 32 characters. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
