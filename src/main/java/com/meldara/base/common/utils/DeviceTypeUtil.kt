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
        // Order matters: tablet, emulator, watch, TV and Zhuoyi checks run before the size check,
        // so any of them rejects the device even when its screen falls in the phone range.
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
        if ((configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                configuration.smallestScreenWidthDp >= 600) {
            return true
        }
        // 按物理尺寸估算对角线（英寸）与宽高比
        val dm = context.resources.displayMetrics
        // Pixels divided by physical dots per inch gives inches, e.g. 1080 px at 400 xdpi = 2.7
        // in.
        val widthInches = dm.widthPixels / dm.xdpi
        val heightInches = dm.heightPixels / dm.ydpi
        // Uses the current orientation: in portrait width/height is below 1, so any diagonal of 7
        // in or more counts as a tablet.
        return sqrt((widthInches * widthInches + heightInches * heightInches).toDouble()) >= 7.0 &&
                widthInches / heightInches < 1.6
    }

    // 模拟器检测
    private fun isEmulator(): Boolean {
        // && binds tighter than ||, so the first clause needs both the google brand and an emu
        // device; matches are case-sensitive substrings.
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
        // Falls back to ro.product.os when the BuildEx call fails; false only if both lookups
        // fail.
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
        // Orientation-independent ratio, e.g. 2.7 x 5.85 in gives about 2.17; 4:3 screens (1.33)
        // fail.
        val aspectRatio = max(widthInches, heightInches) / min(widthInches, heightInches)

        // Diagonal must lie in [4.0, 7.0), e.g. 2.7 x 5.85 in is about 6.44 in.
        return screenInches >= 4.0 && screenInches < 7.0 && aspectRatio > 1.5
    }

    // 设备类型描述
    fun getDeviceTypeDescription(context: Context): String {
        return when {
            // Unlike isPhoneDevice, the emulator check comes before the tablet check, so a
            // large-screen emulator is described as an emulator.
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
