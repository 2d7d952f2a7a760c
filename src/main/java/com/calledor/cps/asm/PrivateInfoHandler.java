package com.calledor.cps.asm;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.calledor.cps.MainApplication;
import com.calledor.cps.SplashActivity;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 处理隐私信息：App 在后台或未同意隐私协议时拦截调用，部分结果做缓存
 */
@Keep
public class PrivateInfoHandler {

    private static final String TAG = "PrivateInfoHandler";
    /**
     * While true, every printCaller call builds a Throwable and writes its full stack trace to the
     * debug log.
     */
    private static final boolean IS_PRINT_CALLER = true;

    // 获取最后位置隔时间间隔
    private final static long GET_LAST_KNOWN_LOCATION_INTERVAL = TimeUnit.HOURS.toMillis(1);
    // 上次调用getLastKnownLocation的时间
    private static long sGetLastKnownLocationTmtp = 0;
    // 隐私缓存map
    private static final Map<String, Object> cacheMap = new ConcurrentHashMap<>();
    // 应用包缓存数据
    private static List<PackageInfo> installedPackages = null;

    /**
     * 获取设备唯一码，单卡
     *
     * @param telephonyManager
     * @return 设备唯一码
     */
    @Keep
    public static String getDeviceId(TelephonyManager telephonyManager) {
        printCaller("deviceId");
        String ret = "";
        boolean fromCache = true;
        // A non-empty cached value wins. canRequestPrivateInfo(String) returns false for it, so
        // the cached id is returned even while the app is in the background.
        ret = (String) cacheMap.get("deviceId");

        if (canRequestPrivateInfo(ret)) {
            // A null result is not stored by saveCache, so the next allowed call queries again. An
            // empty string is stored but still counts as missing in the check above.
            ret = telephonyManager.getDeviceId();
            saveCache("deviceId", ret);
            fromCache = false;
        }
        Log.d(TAG, "deviceId=" + ret + ", fromCache=" + fromCache);
        return ret;
    }

    /**
     * 获取IMEI，双卡
     *
     * @param telephonyManager
     * @param slotId
     * @return 双卡IMEI
     */
    @Keep
    public static String getDeviceId(TelephonyManager telephonyManager, int slotId) {
        printCaller("deviceId_slot");
        boolean fromCache = true;
        // Each SIM slot has its own cache key; for example, slot 1 uses deviceId_1, so two slots
        // never share a value.
        String key = "deviceId_" + slotId;
        String deviceId = (String) cacheMap.get(key);

        if (canRequestPrivateInfo(deviceId)) {
            deviceId = telephonyManager.getDeviceId(slotId);
            saveCache(key, deviceId);
            fromCache = false;
        }
        Log.d(TAG, key + "=" + deviceId + ", fromCache=" + fromCache);
        return deviceId;
    }

    /**
     * 获取IMSI，通用，单卡双卡
     * Returns the unique subscriber ID, for example, the IMSI for a GSM phone.
     * Return null if it is unavailable. <p>
     *
     * @param telephonyManager
     * @return 设备IMSI
     */
    @Keep
    public static String getSubscriberId(TelephonyManager telephonyManager) {
        printCaller("subscriber_id");
        boolean fromCache = true;
        String subID = (String) cacheMap.get("subscriber_id");

        if (canRequestPrivateInfo(subID)) {
            subID = telephonyManager.getSubscriberId();
            saveCache("subscriber_id", subID);
            fromCache = false;
        }
        Log.d(TAG, "subscriber_id=" + subID + ", fromCache=" + fromCache);
        return subID;
    }

    /**
     * 获取android id
     *
     * @param contentResolver 内容提供者
     * @param name            键
     * @return android id
     */
    @Keep
    public static String getString(ContentResolver contentResolver, String name) {
        String value;
        // Only ANDROID_ID goes through the privacy check and the cache. Any other setting is read
        // directly on every call, whatever the app state.
        if (Settings.Secure.ANDROID_ID.equals(name)) {
            printCaller("android_id");
            boolean fromCache = true;
            value = (String) cacheMap.get("android_id");
            if (canRequestPrivateInfo(value)) {
                value = Settings.Secure.getString(contentResolver, name);
                saveCache("android_id", value);
                fromCache = false;
            }
            Log.d(TAG, "android_id=" + value + ", fromCache=" + fromCache);
        } else {
            value = Settings.Secure.getString(contentResolver, name);
        }
        return value;
    }

    /**
     * 获取最后已知的位置
     *
     * @param locationManager
     * @param provider
     * @return 最后位置信息
     */
    @Keep
    public static Location getLastKnownLocation(LocationManager locationManager, String provider) {
        printCaller("last_known_location");
        boolean fromCache = true;
        String key = "last_known_location_" + provider;
        Location location = null;

        // Unlike the identifier getters, this method reads the cache only when access is allowed.
        // A blocked call therefore returns null even when a location was cached earlier.
        if (canRequestPrivateInfo()) {
            location = (Location) cacheMap.get(key);
            // 无缓存且距上次调用超过间隔时才向系统获取
            boolean needCall = System.currentTimeMillis() - sGetLastKnownLocationTmtp > GET_LAST_KNOWN_LOCATION_INTERVAL;
            // The timestamp is shared by all providers. If gps is queried at time T, a call for
            // network with no cached entry at T plus 30 minutes returns null until T plus one hour
            // has passed.
            if (location == null && needCall) {
                sGetLastKnownLocationTmtp = System.currentTimeMillis();
                location = locationManager.getLastKnownLocation(provider);
                // A null location is not cached, but the timestamp has already been set, so the
                // next system call for that provider waits the full hour.
                saveCache(key, location);
                fromCache = false;
            }
        }

        Log.d(TAG, key + "=" + location + ", fromCache=" + fromCache);
        return location;
    }

    /**
     * 网卡（MAC地址，IP地址）
     *
     * @return 全部网卡
     * @throws SocketException Socket exception
     */
    @Keep
    public static Enumeration<NetworkInterface> getNetworkInterfaces() throws SocketException {
        printCaller("get_network_interfaces");
        if (canRequestPrivateInfo()) {
            return NetworkInterface.getNetworkInterfaces();
        } else {
            Log.d(TAG, "getNetworkInterfaces, disallow getNetworkInterfaces when app in background or don't even agree privacy");
            // Refusal uses the same checked exception the platform method declares, so callers
            // that already handle SocketException cover this case too.
            throw new SocketException("disallow getNetworkInterfaces when app in background or don't even agree privacy");
        }
    }

    /**
     * 获取当前连接WIFI
     *
     * @param wifiManager
     * @return WifiInfo
     */
    @Keep
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {
        printCaller("get_connection_info");
        if (canRequestPrivateInfo()) {
            return wifiManager.getConnectionInfo();
        } else {
            // 不允许时返回一个新建的空 WifiInfo
            WifiInfo wifiInfo;
            try {
                // Reflection creates the instance through its no-argument constructor. If that
                // fails, the real connection info is returned, so this branch can still reach the
                // system.
                wifiInfo = (WifiInfo) Class.forName("android.net.wifi.WifiInfo").newInstance();
                Log.d(TAG, "getConnectionInfo, mock empty wifiInfo");
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                Log.e(TAG, "getConnectionInfo, mock empty wifiInfo failed", e);
                wifiInfo = wifiManager.getConnectionInfo();
            }
            return wifiInfo;
        }
    }

    /**
     * 获取运行的应用进程
     * 备注：返回了进程信息，属于隐私信息
     *
     * @param activityManager
     * @return List of runningAppProcesses
     */
    @Keep
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager activityManager) {
        printCaller("running_app_processes");
        if (canRequestPrivateInfo()) {
            return activityManager.getRunningAppProcesses();
        } else {
            Log.d(TAG, "getRunningAppProcesses, mock null runningAppProcesses");
            // Returns an empty list, not null, so callers that iterate the result need no null
            // check.
            return Collections.emptyList();
        }
    }

    /**
     * 获取所有包，始终返回空列表
     * 备注：返回了包信息，属于隐私信息
     *
     * @param packageManager
     * @param flags
     * @return List of installed packages
     */
    @Keep
    public static List<PackageInfo> getInstalledPackages(PackageManager packageManager, int flags) {
        printCaller("installed_packages");
        Log.e("Dragon101", "getInstalledPackages");
        // The PackageManager is never queried, whatever the app state or flags.
        return Collections.emptyList();
    }

    /**
     * 打印调用的方法堆栈
     *
     * @param value
     */
    private static void printCaller(String value) {
        if (!IS_PRINT_CALLER) {
            return;
        }

        // 构造一个 Throwable（不抛出）以获取调用堆栈
        Throwable newThrowable = new Throwable(value);
        // The Throwable is created here, so its stack frames show which code called the wrapper,
        // and value appears as its message.
        String logString = Log.getStackTraceString(newThrowable);
        Log.d(TAG, logString);
    }

    /**
     * 保存数据
     *
     * @param key
     * @param data
     */
    private static void saveCache(String key, Object data) {
        // Null keys and values are skipped, because ConcurrentHashMap rejects nulls and because
        // leaving the entry absent makes the next allowed call query again.
        if (key != null && data != null) {
            cacheMap.put(key, data);
        }
    }

    /**
     * 请求位置一次
     *
     * @param locationManager
     * @param provider
     * @param pendingIntent
     */
    @Keep
    public static void requestSingleUpdate(LocationManager locationManager, String provider, PendingIntent pendingIntent) {
        // The location request methods only forward the call or log a warning. They do not call
        // printCaller and use no cache.
        if (canRequestPrivateInfo()) {
            locationManager.requestSingleUpdate(provider, pendingIntent);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    /**
     * 请求位置一次
     *
     * @param locationManager
     * @param criteria
     * @param pendingIntent
     */
    @Keep
    public static void requestSingleUpdate(LocationManager locationManager, Criteria criteria, PendingIntent pendingIntent) {
        if (canRequestPrivateInfo()) {
            locationManager.requestSingleUpdate(criteria, pendingIntent);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    /**
     * 请求位置一次
     *
     * @param locationManager
     * @param criteria
     * @param listener
     * @param looper
     */
    @Keep
    public static void requestSingleUpdate(LocationManager locationManager, Criteria criteria, LocationListener listener,
                                           Looper looper) {
        if (canRequestPrivateInfo()) {
            locationManager.requestSingleUpdate(criteria, listener, looper);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    /**
     * 请求位置一次
     *
     * @param locationManager
     * @param provider
     * @param listener
     * @param looper
     */
    @Keep
    public static void requestSingleUpdate(LocationManager locationManager, String provider, LocationListener listener,
                                           Looper looper) {
        if (canRequestPrivateInfo()) {
            locationManager.requestSingleUpdate(provider, listener, looper);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    /**
     * 位置信息更新监听器
     *
     * @param locationManager
     * @param provider
     * @param minTime
     * @param minDistance
     * @param listener
     */
    @Keep
    public static void requestLocationUpdates(LocationManager locationManager, String provider, long minTime, float minDistance,
                                              LocationListener listener) {
        if (canRequestPrivateInfo()) {
            // When the call is blocked, the listener is never registered, so no location callback
            // will arrive for this request.
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    /**
     * 位置信息更新监听器
     *
     * @param locationManager
     * @param provider
     * @param minTime
     * @param minDistance
     * @param listener
     * @param looper
     */
    @Keep
    public static void requestLocationUpdates(LocationManager locationManager, String provider, long minTime, float minDistance,
                                              LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    /**
     * 位置信息更新监听器
     *
     * @param locationManager
     * @param minTime
     * @param minDistance
     * @param criteria
     * @param listener
     * @param looper
     */
    @Keep
    public static void requestLocationUpdates(LocationManager locationManager, long minTime, float minDistance,
                                              Criteria criteria, LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            locationManager.requestLocationUpdates(minTime, minDistance, criteria, listener, looper);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    /**
     * 位置信息更新监听器
     *
     * @param locationManager
     * @param minTime
     * @param minDistance
     * @param criteria
     * @param intent
     */
    @Keep
    public static void requestLocationUpdates(LocationManager locationManager, long minTime, float minDistance,
                                              Criteria criteria, PendingIntent intent) {
        if (canRequestPrivateInfo()) {
            locationManager.requestLocationUpdates(minTime, minDistance, criteria, intent);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    /**
     * 添加意图被注册
     *
     * @param filter      过滤器
     * @param newBroadType 新的广播类型
     */
    @Keep
    public static void addAction(IntentFilter filter, String newBroadType) {
        Log.d(TAG, "IntentFilter addAction:" + newBroadType);
        // A String switch compares with equals, so only the three package-change actions are
        // renamed and every other action is added unchanged.
        switch (newBroadType) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_REMOVED:
            case Intent.ACTION_PACKAGE_REPLACED:
                // 包变化广播改为注册带 _MUC 后缀的 action
                filter.addAction(newBroadType + "_MUC");
                Log.w(TAG, "IntentFilter addAction，被注册 " + newBroadType);
                break;
            default:
                filter.addAction(newBroadType);
                break;
        }
    }

    /**
     * 添加意图scheme类型
     *
     * @param filter       过滤器
     * @param newSchemeType 新的schemes类型
     */
    @Keep
    public static void addDataScheme(IntentFilter filter, String newSchemeType) {
        Log.d(TAG, "IntentFilter addDataScheme:" + newSchemeType);
        switch (newSchemeType) {
            case "package":
                // The package scheme is not added as a data scheme at all; instead the filter gets
                // an extra action named package_MUC and no package scheme.
                filter.addAction(newSchemeType + "_MUC");
                Log.w(TAG, "IntentFilter addDataScheme，被注册" + newSchemeType);
                break;
            default:
                filter.addDataScheme(newSchemeType);
                break;
        }
    }

    /**
     * App 在前台且已同意隐私协议时才允许获取隐私信息
     *
     * @return 是否允许
     */
    @SuppressWarnings("all")
    private static boolean canRequestPrivateInfo() {
        // Both conditions are read on every call, so the result changes as soon as the app moves
        // to the background or consent changes.
        return !MainApplication.getApplication().isAppInBackground() && SplashActivity.isAgreePrivacy();
    }

    private static boolean canRequestPrivateInfo(String value) {
        // Adds a third condition: the given cached value must be null or empty. A non-empty cache
        // entry therefore blocks the system call and is returned as it is.
        return TextUtils.isEmpty(value) && !MainApplication.getApplication().isAppInBackground() && SplashActivity.isAgreePrivacy();
    }

    /**
     * 清空缓存的隐私信息
     */
    @Keep
    public static void resetCache() {
        // Clearing the map makes each identifier getter query the system again on its next allowed
        // call. Zeroing the timestamp lets getLastKnownLocation call at once instead of waiting
        // out the hour.
        cacheMap.clear();
        installedPackages = null;
        sGetLastKnownLocationTmtp = 0;
        Log.d(TAG, "resetCache, all privacy cache cleared");
    }
}
