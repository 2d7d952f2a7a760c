/*
 * Kotlin extensions for conditional expressions, view visibility, phone and Unicode string
 * formatting, rounding, unit conversion, list access and drawable loading. A conditional chain
 * starts with yes or no, which return a BooleanExt, and ends with otherwise, which unwraps it. The
 * visibility helpers are built on that chain. The drawable helpers build on each other: getSvg
 * loads a mutated copy, its colored overload tints that copy, and setSvg shows the result in an
 * ImageView.
 */
package com.calledor.cps.lib_common

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.calledor.cps.lib_common.utils.BeanUtils
import com.calledor.cps.lib_common.utils.ColorTools

import java.math.BigDecimal

private class ComExt {
}

/**
 * 输入条件为[true]执行 否则不执行
 */
fun <T> Boolean?.yes(block: () -> T): BooleanExt<T> {
    // A null receiver counts as not true, so the block is skipped. For example, true.yes { 1 }
    // otherwise { 2 } gives 1, and null gives 2.
    return if (this == true) TransferData(block()) else Otherwise
}

/**
 * 输入条件为[false]执行 否则不执行
 */
fun <T> Boolean?.no(block: () -> T): BooleanExt<T> {
    // Null is not false either, so null.no { ... } also yields Otherwise.
    return if (this == false) TransferData(block()) else Otherwise
}

/**
 * 输入条件不为[this]时执行 否则不执行
 */
infix fun <T> BooleanExt<T>.otherwise(block: () -> T): T {
    // No else branch is needed because BooleanExt is sealed. TransferData hands back the value
    // that the earlier block already produced.
    return when (this) {
        is Otherwise -> block()
        is TransferData -> this.data
    }
}

/**
 * 显隐
 */
fun View.isVisible(b: Boolean?) {
    // Skips the write when the visible state already matches b, so false leaves an INVISIBLE view
    // INVISIBLE. Null never matches and ends at GONE.
    if ((this.visibility == View.VISIBLE) == b) return
    this.visibility = b?.yes { View.VISIBLE }?.otherwise { View.GONE } ?: View.GONE
}

/**
 * 显隐
 */
fun View.isInVisible(b: Boolean?) {
    if ((this.visibility == View.VISIBLE) == b) return
    this.visibility = b?.yes { View.VISIBLE }?.otherwise { View.INVISIBLE } ?: View.INVISIBLE
}

/**
 * 显隐
 */
fun View.isVisible(block: () -> Boolean) {
    if ((this.visibility == View.VISIBLE) == block.invoke()) return
    this.visibility = block.invoke()?.yes { View.VISIBLE }?.otherwise { View.GONE } ?: View.GONE
}

/**
 * 从资源ID设置字体颜色
 */
fun TextView.setColorRes(@ColorRes colorRes: Int) {
    setTextColor(ContextCompat.getColor(context, colorRes))
}

/**
 * 手机号码模糊化
 */
fun String?.blurPhone(): String {
    return try {
        if (this.isNullOrEmpty()) return ""
        val regex = "(\\d{3})\\d{4}(\\d{4})"
        // Masks the middle four digits of each eleven-digit run, so 12345678901 becomes
        // 123****8901. Shorter strings come back unchanged.
        return this.replace(regex.toRegex(), "$1****$2")
    } catch (e: Exception) {
        e.printStackTrace()
        this ?: ""
    }
}

/**
 * 格式化手机号
 */
fun String?.formatPhone(): String {
    if ((this?.length ?: 0) > 7) {
        val phoneBefore = this?.substring(0, 3)
        val phoneMiddle = this?.substring(3, 7)
        val phoneAfter = this?.substring(7)
        // For example, 12345678901 becomes "123 4567  8901", with two spaces before the last
        // group.
        val format = "$phoneBefore $phoneMiddle  $phoneAfter"
        return format.trim()
    }
    return this ?: ""
}

/**
 * 将Unicode字符串转为UTF-8
 */
fun String?.unicodeToUTF_8(): String {
    if (this == null) return ""
    println("src: $this")
    val stringBuffer = StringBuilder()
    var i = 0
    while (i < this.length) {
        val c = this[i]
        if (i + 6 <= this.length && c == '\\' && this[i + 1] == 'u') {
            val code = this.substring(i + 2, i + 6)
            try {
                stringBuffer.append(code.toInt(16).toChar())
            } catch (ignore: NumberFormatException) {
                ignore.fillInStackTrace()
                // A code that is not valid hex keeps its six source characters as they are.
                stringBuffer.append(this, i, i + 6)
            }
            i += 6
        } else {
            stringBuffer.append(this[i])
            i++
        }
    }
    return stringBuffer.toString()
}

/**
 * 将Int对象转为String
 */
fun Int?.slToString(): String {
    // Null becomes the text "null", unlike String?.slToString, which gives an empty string.
    return this.toString()
}

/**
 * 保留有效尾数避免出现丢失使用线程安全的BigDecimal
 *
 * @param newScale 保留位数
 */
fun Float?.slAccurate(newScale: Int = 2): Float {
    if (this == null) return 0.0f
    // BigDecimal(double) keeps the exact binary value, so half-up rounding works on that value.
    // Null gives 0.
    return (
            BigDecimal(this.toDouble())
                .setScale(newScale, BigDecimal.ROUND_HALF_UP)
            ).toFloat()
}
/**
 * 保留有效尾数避免出现丢失使用线程安全的BigDecimal
 *
 * @param newScale 保留位数
 */
fun Double?.slAccurate(newScale: Int = 2): Double {
    if (this == null) return 0.0
    // For example, 2.675 is stored just below 2.675, so at scale 2 it becomes 2.67 rather than
    // 2.68.
    return (
            BigDecimal(this)
                .setScale(newScale, BigDecimal.ROUND_HALF_UP)
            ).toDouble()
}

/**
 * 单位转换基础
 */
fun Float.px2dp(context: Context): Float {
    // Divides pixels by screen density, so 300 px at density 2.0 gives 150 dp.
    return this.div(context.resources.displayMetrics.density)
}
fun Int.px2dp(context: Context): Float {
    return this.div(context.resources.displayMetrics.density)
}

/**
 * 动态获取集合对应位置的数据
 */
fun <T> ArrayList<T>?.getOrNull(index: Int): T? {
    var result: T? = null
    try {
        // A null list or an out-of-range index gives null instead of throwing.
        result = this?.get(index)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

/**
 * 根据资源ID获取Drawable
 */
fun Context.getDrawable(@DrawableRes src: Int) = getSvg(src)
fun Context.getSvg(@DrawableRes src: Int): Drawable? {
    // Ids of zero or below count as no resource and give null.
    if(src <= 0) return null
    // Calling mutate keeps later tinting from changing other drawables loaded from the same
    // resource.
    return ContextCompat.getDrawable(this, src)?.mutate()
}

/**
 * 根据资源ID获取Drawable着色
 */
fun Context.getSvg(@DrawableRes src: Int, @ColorInt color: Int): Drawable? {
    // Returns null when the drawable cannot be loaded.
    val drawable = DrawableCompat.wrap(getSvg(src) ?: return null)
    drawable.setTint(color)
    return drawable
}

/**
 * 根据资源ID获取Drawable设置ImageView
 */
fun ImageView.setSvg(@DrawableRes src: Int, color: Int) {
    // The color argument passes through ColorTools.getColor before it is used as the tint.
    setImageDrawable(context.getSvg(src, ColorTools.getColor(context, color)))
}

fun <T> ArrayList<T>.getBean(pos: Int?): T? {
    if (pos == null) return null
    // A null pos, or an index that BeanUtils.containIndex rejects, gives null.
    if (!BeanUtils.containIndex(this, pos)) return null
    return this[pos]
}

fun String?.slToString(): String {
    if (this == null) return ""
    return this
}
