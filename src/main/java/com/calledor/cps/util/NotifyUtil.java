/*
 * Reports whether the app's notifications are enabled, and opens the system screen where the user
 * can change that.
 */
package com.calledor.cps.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * The app's notification permission: whether it is on, and its settings screen.
 */
public class NotifyUtil {

    public static boolean checkStatus(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void openSetting(Activity activity) {
        Intent intent;
        // Android 8 and later have a notification page for each app, chosen by EXTRA_APP_PACKAGE.
        // Older versions open the app's details page from a "package:" uri instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}
