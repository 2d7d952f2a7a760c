// Stand-in for the JPush SDK (push service): keeps the on/off state, alias and tags in memory for this process and derives the registration id from the device once the service has been started.
package cn.jpush.android.api;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class JPushInterface {
    private static boolean stopped;
    private static boolean registered;
    private static String alias;
    private static Set<String> tags = Collections.emptySet();

    private JPushInterface() {}

    /** Starts the push service for this process; the device counts as registered from then on. */
    public static synchronized void init(Context context) {
        registered = true;
    }

    /** Starts (or restarts) the push service; the device counts as registered from then on. */
    public static synchronized void resumePush(Context context) {
        stopped = false;
        registered = true;
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    /**
     * "" until the service has registered this device (init or resumePush in this process), then the first
     * 19 hex digits of SHA-256(ANDROID_ID + ":" + package name).
     */
    public static synchronized String getRegistrationID(Context context) {
        if (!registered) return "";
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = (androidId == null ? "" : androidId) + ":" + context.getPackageName();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.substring(0, 19);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces the alias; ignored while the service is stopped. No result callback is sent. */
    public static synchronized void setAlias(Context context, int sequence, String newAlias) {
        if (!stopped) alias = newAlias;
    }

    /** Replaces all tags; ignored while the service is stopped. No result callback is sent. */
    public static synchronized void setTags(Context context, int sequence, Set<String> newTags) {
        if (!stopped) tags = Collections.unmodifiableSet(new LinkedHashSet<>(newTags));
    }
}
