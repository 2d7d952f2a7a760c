@file:JvmName("DeviceTypeUtilKt")

package com.meldara.base.common.utils

import android.content.Context
import android.os.Build

// 通用系统属性获取
private fun getAndroidProp(key: String): String = try {
    // Any reflection failure also yields "", so an unreadable property looks unset.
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
    // Case-insensitive match on "next" or "harmony". Otherwise the hmos major version must be 5 to
    // 19: "5.0.1" matches, "4.2" and "20.1" do not.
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
        // getInstallSourceInfo needs API 30. Any exception gives null, which matches no listed
        // installer.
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
    // Short-circuits, so the package manager is queried only when neither property check matches.
    return isInZhuoyiContainer() || isPureHarmonyOS_Next() || isInstalledByZhuoyiStore(context)
}
