/*
 * Provides stateless string helpers: conversion between strings and UTF-8 bytes, random digit and
 * alphanumeric strings built from Math.random, a log helper that picks the log level from a
 * nullable verdict, and span builders that colour text or make it clickable. The clickable span
 * and its colour both resolve the colour through ColorTools with the caller's context. A private
 * regex removes ASCII and full-width punctuation.
 */
package com.calledor.cps.lib_common.utils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View

/**
 * description: 字符串工具类
 */
object StringUtils {

    /**
     * The character class covers newline, ASCII punctuation and full-width Chinese punctuation;
     * each matching character is removed on its own.
     */
    private const val regEx = "[\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"

    /**
     * String to byteArray
     */
    fun strToBinstr(str: String?): ByteArray? {
        // A null input gives null, not an empty array.
        return str?.encodeToByteArray()
    }

    /**
     * byteArray to String
     */
    fun arrayToString(data: ByteArray?): String {
        // Unlike strToBinstr, a null input here gives an empty string instead of null.
        if (data == null) return ""
        return String(data)
    }

    /**
     * 默认产生16位随机数字
     */
    fun randomInt(len: Int = 16): Long {
        val buffer = StringBuffer()
        for (i in 0 until len) {
            // Math.random is in [0, 1), so floor(random * 10) is always a valid index from 0 to 9.
            buffer.append("0123456789"[Math.floor(Math.random() * 10).toInt()])
        }
        // Leading zeros vanish when the string is parsed, so "0042…" yields fewer than len digits;
        // with len 0 the empty string makes toLong throw a NumberFormatException.
        return buffer.toString().toLong()
    }

    /**
     * 默认产生16位大小写字母和数字的混合字符串
     */
    fun randomString(len: Int = 16): String {
        val buffer = StringBuffer()
        for (i in 0 until len) {
            // The alphabet has 61 characters and floor(random * 61) ranges from 0 to 60, so every
            // index can be reached.
            buffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefhijklmnopqrstuvwxyz0123456789"[Math.floor(Math.random() * 61).toInt()])
        }
        return buffer.toString()
    }

    fun log(index: Int, str: String, over: Boolean?) {
        // A null verdict logs at info, true logs at debug and false logs at error, all under the
        // same tag.
        when (over) {
            null -> {
                Log.i("Probe-结果", "字符：$str  角标：$index  判定结果：$over")
            }
            true -> {
                Log.d("Probe-结果", "字符：$str  角标：$index  判定结果：$over")
            }
            false -> {
                Log.e("Probe-结果", "字符：$str  角标：$index  判定结果：$over")
            }
        }
    }

    /**
     * 文字颜色渲染
     */
    fun toColorSpan(charSequence: CharSequence, color: Int): CharSequence {
        val spannableString = SpannableString(charSequence)
        // With INCLUSIVE_EXCLUSIVE, text that is later inserted at the start also takes the
        // colour, while text appended at the end does not.
        spannableString.setSpan(
            ForegroundColorSpan(color), 0, charSequence.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * 创建一个可点击的文本
     */
    fun createSpannableString(context: Context, text: String, textColor: Int, event: () -> Unit = {}): SpannableString {
        val spanString = SpannableString(text)
        spanString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    event()
                }

                // This replaces the default link look of ClickableSpan: the underline is removed
                // and the colour is looked up again on every draw.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ColorTools.getColor(context, textColor)
                }
            }, 0, text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // This second span applies the same colour to the whole text, independent of the draw
        // state of the clickable span.
        spanString.setSpan(
            ForegroundColorSpan(ColorTools.getColor(context, textColor)),
            0,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spanString
    }

    /**
     * 去掉特殊字符
     * */
    private fun wipeAllSpecialSymbol(pretreatment: String): String {
        // The pattern is compiled again on every call.
        val pattern = regEx.toRegex()
        return pattern.replace(pretreatment, "")
    }
}
