/*
 * Classifies the running device as phone, tablet, emulator, watch, TV or a blocked environment
 * from configuration, display metrics, Build fields, system properties and installer source. The
 * public checks call the same private detectors: isPhoneDevice returns false on the first detector
 * that matches and only otherwise measures the screen. getDeviceTypeDescription runs the detectors
 * in a slightly different order to return a label. System properties are read by reflection
 * through getAndroidProp, which yields an empty string when the property is missing or cannot be
 * read.
 */
package com.meldara.base.common.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object DeviceTypeUtil {

    // 主判断方法
    fun isPhoneDevice(context: Context): Boolean {
        // Each detector is tried in order, and the first one that matches returns false, so
        // isBasicPhone decides only for devices no detector matched.
        return when {
            isTabletDevice(context) -> false
            isEmulator() -> false
            isWatchDevice(context) -> false
            isTvDevice(context) -> false
            shouldBlockInPureHarmonyZhuoyi(context) -> false
            // 基础手机判断
            else -> isBasicPhone(context)
        }
    }

    // 平板检测
    private fun isTabletDevice(context: Context): Boolean {
        val configuration = context.resources.configuration
        // Either test passing returns true at once, and the physical-size estimate below then
        // never runs.
        if ((configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                configuration.smallestScreenWidthDp >= 600) {
            return true
        }
        // 按物理尺寸估算对角线（英寸）与宽高比
        val dm = context.resources.displayMetrics
        // Pixels divided by dots per inch gives inches; for example, 1080×2400 px at 400 dpi gives
        // 2.7 by 6.0 inches.
        val widthInches = dm.widthPixels / dm.xdpi
        val heightInches = dm.heightPixels / dm.ydpi
        // With 2.7 by 6.0 inches, the diagonal is about 6.58, below 7.0, so this check returns
        // false whatever the ratio.
        return sqrt((widthInches * widthInches + heightInches * heightInches).toDouble()) >= 7.0 &&
                widthInches / heightInches < 1.6
    }

    // 模拟器检测
    private fun isEmulator(): Boolean {
        // Each `contains` is case-sensitive, and any single matching Build field marks the device
        // as an emulator.
        return Build.BRAND.contains("google") && Build.DEVICE.contains("emu") ||
                Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("emulator") ||
                Build.PRODUCT.contains("genymotion") ||
                Build.DEVICE.contains("sdk") ||
                Build.DEVICE.contains("emulator") ||
                Build.MODEL.contains("sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND == "generic" && Build.DEVICE == "generic") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.FINGERPRINT.contains("generic") ||
                Build.FINGERPRINT.contains("unknown")
    }

    // 手表设备检测
    private fun isWatchDevice(context: Context): Boolean {
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_WATCH
    }

    // 鸿蒙系统检测
    private fun isHarmonyOSDevice(): Boolean {
        // A `BuildEx` result that is not "harmony" returns false at once; only an exception falls
        // through to the system-property read.
        return try {
            Class.forName("com.huawei.system.BuildEx")
                .getMethod("getOsBrand")
                .invoke(null)
                .let { it as String }
                .equals("harmony", ignoreCase = true)
        } catch (e: Exception) {
            try {
                Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java, String::class.java)
                    .invoke(null, "ro.product.os", "")
                    .let { it as String }
                    .equals("harmony", ignoreCase = true)
            } catch (e2: Exception) {
                false
            }
        }
    }

    // TV设备检测
    private fun isTvDevice(context: Context): Boolean {
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION
    }

    // 基础手机判断
    private fun isBasicPhone(context: Context): Boolean {
        val dm = context.resources.displayMetrics
        val widthInches = dm.widthPixels / dm.xdpi
        val heightInches = dm.heightPixels / dm.ydpi
        val screenInches = sqrt((widthInches * widthInches + heightInches * heightInches).toDouble())
        // The ratio divides the longer side by the shorter one, so it is the same in portrait and
        // landscape.
        val aspectRatio = max(widthInches, heightInches) / min(widthInches, heightInches)

        // With 2.7 by 6.0 inches, the diagonal is 6.58, inside [4, 7), and the ratio is 2.22,
        // above 1.5, so the result is phone.
        return screenInches >= 4.0 && screenInches < 7.0 && aspectRatio > 1.5
    }

    // 设备类型描述
    fun getDeviceTypeDescription(context: Context): String {
        // The emulator check comes first here, so an emulator with a tablet-sized screen is
        // labelled as an emulator, not a tablet.
        return when {
            isEmulator() -> "电脑模拟器"
            isTabletDevice(context) -> "平板设备"
            isWatchDevice(context) -> "手表设备"
            isTvDevice(context) -> "电视设备"
            shouldBlockInPureHarmonyZhuoyi(context) -> "卓艺通"
            isBasicPhone(context) -> "手机设备"
            else -> "未知设备"
        }
    }
}

// 通用系统属性获取
private fun getAndroidProp(key: String): String = try {
    // The empty default means a blank result cannot tell an unset property from a failed
    // reflective call.
    Class.forName("android.os.SystemProperties")
        .getMethod("get", String::class.java, String::class.java)
        .invoke(null, key, "") as String
} catch (e: Exception) {
    ""
}

/**
 * 卓易容器检测
 */
fun isInZhuoyiContainer(): Boolean {
    // 任一卓易容器版本属性非空即视为在容器中
    val containerVersionProps = arrayOf(
        "ro.zhuoyi.version",
        "ro.zhuoyi.api.level",
        "ro.joyrun.version",
        "persist.sys.zhuoyi.enable",
        "hw_compat_zy_version"
    )
    // Checking stops at the first property that is not blank.
    return containerVersionProps.any { getAndroidProp(it).isNotBlank() }
}

// 纯血鸿蒙检测
fun isPureHarmonyOS_Next(): Boolean {
    val nextHMOSProps = arrayOf(
        "ro.build.version.harmonynext",
        "ro.harmonyos.version.next",
        "ro.openharmony.version",
        "ro.hmos.pure.version",
        "ro.build.characteristics"
    )
    // The listed keys count when their value contains "next" or "harmony" in any case. Failing
    // that, the version must start with a major number from 5 to 19: "5.0.1" matches, while "4.2"
    // and "20.0" do not.
    return nextHMOSProps.any {
        val value = getAndroidProp(it)
        value.isNotBlank() && (value.contains("next", true) || value.contains("harmony", true))
    } || getAndroidProp("ro.huawei.hmos.version").matches(Regex("^([5-9]|1[0-9])\\..*")) // 主版本号 5~19
}

/**
 * 安装来源检测（是否由卓易商店安装）
 */
fun isInstalledByZhuoyiStore(context: Context): Boolean {
    val installer = try {
        // API 30 and up uses getInstallSourceInfo; older versions use getInstallerPackageName. Any
        // exception, such as an unknown package, leaves installer null, which gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = context.packageManager.getInstallSourceInfo(context.packageName)
            info.installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (e: Exception) {
        null
    }

    return when (installer) {
        "com.zhuoyi.appstore.lite",
        "com.huawei.zhuoyi.installer",
        "com.huawei.joyrun.installer" -> true
        else -> false
    }
}


fun shouldBlockInPureHarmonyZhuoyi(context: Context): Boolean {
    // Evaluation short-circuits, so the package manager is queried only when neither property
    // check matches.
    return isInZhuoyiContainer() || isPureHarmonyOS_Next() || isInstalledByZhuoyiStore(context)
}
