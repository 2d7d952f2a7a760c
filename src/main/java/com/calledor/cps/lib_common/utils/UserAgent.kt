/*
 * Builds and caches four User-Agent strings (network, app client, web and React) from Build
 * fields, SystemInfo values, Constant.XYS_UA and a device id. Each getter builds its string only
 * when its cache field is null or empty, so the value stays fixed for the life of the process.
 * getUUID supplies the MUCID field: it checks memory first, then SharePreferencesHelper, then
 * generates a new id, and it writes the result back so every string carries the same id across
 * launches. Logging goes through LogUtil each time a string is built.
 */
package com.calledor.cps.lib_common.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.calledor.cps.lib_common.Constant
import java.util.UUID

/**
 * UserAgent 工具类
 */
object UserAgent {

    private const val TAG = "UserAgent"

    /**
     * These in-memory caches start as null and are filled lazily; nothing here resets them.
     */
    private var reactUserAgent: String? = null
    private var appClientUserAgent: String? = null
    private var webUserAgent: String? = null

    private var netUserAgent: String? = null
    @JvmStatic
    fun getNetUserAgent(context: Context): String {
        // TextUtils.isEmpty is true for both null and an empty string, so either one triggers a
        // rebuild.
        if (TextUtils.isEmpty(netUserAgent)) {
            val androidMarket: String? = SystemInfo.getMarket(context)
            // Produces a string of the form "Mozilla/5.0 (Linux; Android <release>; <brand>
            // <model>) Mobile AppClient <XYS_UA>/<version> MUCID/<id> AndroidSdk/<sdk>
            // AndroidMarket/<market> Brand/<brand> Model/<model>"; a null market appears as the
            // text "null".
            netUserAgent = ("Mozilla/5.0 (Linux; Android "
                    + Build.VERSION.RELEASE + "; "
                    + Build.BRAND + " "
                    + Build.MODEL + ") "
                    + "Mobile AppClient "
                    + Constant.XYS_UA + "/"
                    + SystemInfo.getVersion(context) + " "
                    + "MUCID/" + getUUID(context) + " "
                    + "AndroidSdk/" + SystemInfo.getSdkVersion(context) + " "
                    + "AndroidMarket/" + androidMarket + " "
                    + "Brand/" + Build.BRAND + " "
                    + "Model/" + Build.MODEL)
            LogUtil.d(TAG, "netUserAgent: $netUserAgent")
        }
        return netUserAgent ?: ""
    }

    /**
     * 没有缓存UUID就生成一个，下次获取UUID使用
     */
    private var uuid: String? = null
    /**
     * Lookup order is the memory field, then the stored preference, then a newly generated value.
     */
    fun getUUID(context: Context): String {
        if (TextUtils.isEmpty(uuid)) {
            val sp = SharePreferencesHelper.getInstance(context)
            val uuidFromCache = sp.getString(Constant.UUID_SP_KEY)
            if (TextUtils.isEmpty(uuidFromCache)) {
                var uuid: String
                try {
                    // A random UUID with its dashes removed is 32 hex characters, the same length
                    // as the randomString(32) fallback.
                    uuid = UUID.randomUUID()?.toString()?.replace("-", "") ?: ""
                } catch (e: Exception) {
                    uuid = StringUtils.randomString(32)
                }
                this.uuid = uuid
            } else {
                this.uuid = uuidFromCache
            }
            // The id is written back even when it was just read from preferences.
            sp.putString(Constant.UUID_SP_KEY, this.uuid)
            LogUtil.d(TAG, "uuid: " + uuid + "，length：" + uuid!!.length)
        }
        return uuid ?: ""
    }

    /**
     * AppClient 全局 UA
     */
    fun getAppClientUserAgent(context: Context): String {
        // Uses the same format as the network string but keeps its own cache, so the two are built
        // and stored separately.
        if (TextUtils.isEmpty(appClientUserAgent)) {
            val androidMarket = SystemInfo.getMarket(context)
            appClientUserAgent = ("Mozilla/5.0 (Linux; Android "
                    + Build.VERSION.RELEASE + "; "
                    + Build.BRAND + " "
                    + Build.MODEL + ") "
                    + "Mobile AppClient "
                    + Constant.XYS_UA + "/"
                    + SystemInfo.getVersion(context) + " "
                    + "MUCID/" + getUUID(context) + " "
                    + "AndroidSdk/" + SystemInfo.getSdkVersion(context) + " "
                    + "AndroidMarket/" + androidMarket + " "
                    + "Brand/" + Build.BRAND + " "
                    + "Model/" + Build.MODEL)
            LogUtil.d(TAG, "UserAgent: $appClientUserAgent")
        }
        return appClientUserAgent ?: ""
    }

    /**
     * 仅限 Web 的 UA
     */
    fun getWebUserAgent(context: Context): String {
        if (TextUtils.isEmpty(webUserAgent)) {
            val androidMarket = SystemInfo.getMarket(context)
            // This string has no Mozilla prefix and starts with a space, so it can be appended
            // right after another User-Agent.
            webUserAgent = (" "
                    + Constant.XYS_UA + "/"
                    + SystemInfo.getVersion(context) + " "
                    + "MUCID/" + getUUID(context) + " "
                    + "AndroidSdk/" + SystemInfo.getSdkVersion(context) + " "
                    + "AndroidMarket/" + androidMarket)
            LogUtil.d(TAG, "UserAgent: $webUserAgent")
        }
        return webUserAgent ?: ""
    }

    /**
     * 仅限 React 的 UA
     */
    fun getReactUserAgent(context: Context): String {
        if (TextUtils.isEmpty(reactUserAgent)) {
            val androidMarket: String? = SystemInfo.getMarket(context)
            // Starts with " React " and ends with the fixed ";kyc/h5face;kyc/2.0" markers after
            // the brand and model fields.
            reactUserAgent = (" React "
                    + Constant.XYS_UA + "/"
                    + SystemInfo.getVersion(context) + " "
                    + "MUCID/" + getUUID(context) + " "
                    + "AndroidSdk/" + SystemInfo.getSdkVersion(context) + " "
                    + "AndroidMarket/" + androidMarket + " "
                    + "Brand/" + Build.BRAND + " "
                    + "Model/" + Build.MODEL
                    + ";kyc/h5face;kyc/2.0")
            LogUtil.d(TAG, "UserAgent: $reactUserAgent")
        }
        return reactUserAgent ?: ""
    }
}
