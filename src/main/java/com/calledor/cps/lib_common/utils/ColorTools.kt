/*
 * Turns color strings and resource ids into ARGB ints through Color.parseColor and ContextCompat.
 * The single-string form adds a missing '#'. The two-string form normalizes both arguments through
 * disposeColorStr, which also expands three-digit shorthand. A parse failure is logged and returns
 * -1, the same int as opaque white.
 */
package com.calledor.cps.lib_common.utils

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import com.calledor.cps.lib_common.otherwise
import com.calledor.cps.lib_common.yes

object ColorTools {
    /**
     * 获取色值
     *
     * @param colorStr 色值字符串 开头不带#时自动补上
     * @return int值
     */
    fun getColor(colorStr: String?): Int {
        var color = colorStr ?: ""
        var realColor = -1
        try {
            if (!TextUtils.isEmpty(color) && !color.startsWith("#")) {
                color = "#$color"
            }
            // A null or empty input stays "" and parseColor throws on it, so the result is -1.
            realColor = Color.parseColor(color)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("getColor 异常", e.message.toString())
        }
        return realColor
    }

    /**
     * 获取色值
     *
     * @param colorStr 色值字符串
     * @param defaultColor colorStr 为空时使用的色值
     * @return int值
     */
    fun getColor(colorStr: String?, defaultColor: String?): Int {
        var color = disposeColorStr(colorStr)
        val defaultColorStr = disposeColorStr(defaultColor)
        return try {
            color = TextUtils.isEmpty(color).yes { defaultColorStr }.otherwise { color }
            Color.parseColor(color)

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("getColor 异常", e.message.toString())
            -1
        }
    }

    /**
     * 获取色值
     */
    fun getColor(context: Context?, colorInt: Int): Int {
        return if (context == null)
            // A null context yields the int for "#FFFFFF", which is also -1.
            getColor("#FFFFFF")
        else
            ContextCompat.getColor(context, colorInt)
    }

    /**
     * 处理色值
     *
     * @param colorStr 色值字符
     * @return 色值字符
     */
    private fun disposeColorStr(colorStr: String?): String {
        // Every '#' is removed first and one is put back in front, so "##fff" becomes "#ffffff".
        // Lengths other than 3 pass through unchanged and are checked only by parseColor.
        var realColorStr = colorStr?.replace("#", "") ?: ""
        try {
            if (TextUtils.isEmpty(realColorStr)) {
                realColorStr = ""
            } else if (realColorStr.length == 3) {
                //如果是三位数的色值
                realColorStr = ("#" + realColorStr[0] + realColorStr[0] + realColorStr[1]
                        + realColorStr[1] + realColorStr[2] + realColorStr[2])
            } else {
                realColorStr = "#$realColorStr"
            }
        } catch (e: Exception) {
            Log.e("getColor 异常", e.message.toString())
        }
        return realColorStr
    }
}
