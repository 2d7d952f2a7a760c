/*
 * Debug logging over android.util.Log that appends a timestamp, the thread name and the calling
 * source location to each message. Every level method checks isDebug before doing anything.
 * getMsgFormat then reads functionName, which walks the current stack to find the first frame
 * outside LogUtil. print splits long messages into 3072-character pieces, each formatted
 * separately.
 */
package com.calledor.cps.lib_common.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.JvmStatic

/**
 * 日志监听类
 *
 *
 * isDebug 是否开启调试模式 true:开启, false:关闭
 */
object LogUtil {
    private const val APP_TAG = "mcl"
    /**
     * When false, the gated methods skip both logging and the stack walk; print itself does not
     * read this flag.
     */
    var isDebug: Boolean = false // 是否打印日志
    var dateFormat = SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒 E")
    private val functionName: String?
        /**
         * 获取当前函数名
         */
        private get() {
            // Frames are skipped when native, in Thread (the getStackTrace call itself) or in
            // LogUtil, so the first remaining frame is whoever called the logger.
            val sts = Thread.currentThread().stackTrace ?: return null
            for (st in sts) {
                if (st.isNativeMethod) {
                    continue
                }
                if (st.className == Thread::class.java.name) {
                    continue
                }
                return if (st.className == LogUtil::class.java.name) {
                    continue
                } else {
                    val date = Date()
                    // Each formatted message also writes this extra info line under the tag "md".
                    Log.i("md", "时间time为： " + date.toLocaleString())
                    // SimpleDateFormat keeps mutable state, so formatting is serialized on the
                    // shared instance.
                    synchronized(dateFormat) { dateFormat.format(date) } + "[ Thread:" + Thread.currentThread().name + ", at " +
                            st.className + "." + st.methodName + "(" + st.fileName + ":" +
                            st.lineNumber + ")" + " ]"
                }
            }
            return null
        }

    @JvmStatic
    fun v(msg: String) {
        if (isDebug){
            Log.v(APP_TAG, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun v(tag: String?, msg: String) {
        if (isDebug){
            Log.v(tag, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun d(msg: String) {
        if (isDebug){
            Log.d(APP_TAG, getMsgFormat(msg))
        }
    }

    /**
     * 打印调试日志，超长时分段打印
     * @param tag String? 日志标签
     * @param msg String 日志信息
     */
    @JvmStatic
    fun d(tag: String?, msg: String) {
        if (isDebug) {
            print(tag, msg)
        }
    }

    /**
     * 因 logcat 一次打印的长度有限制，超过 3072 个字符时分段打印
     */
    fun print(tag: String?, msg: String) {
        if (msg.length <= 3072) {
            Log.d(tag, getMsgFormat(msg))
        } else {
            var message = msg
            // A 7000-character message logs pieces of 3072 and 3072 inside the loop and the last
            // 856 after it; exactly 6144 characters gives two pieces.
            while (message.length > 3072) {
                val logContent = message.substring(0, 3072)
                message = message.substring(3072)
                Log.d(tag, getMsgFormat(logContent))
            }
            Log.d(tag, getMsgFormat(message))
        }
    }

    @JvmStatic
    fun i(msg: String) {
        if (isDebug){
            Log.i(APP_TAG, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun i(tag: String?, msg: String) {
        if (isDebug){
            Log.i(tag, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun w(msg: String) {
        if (isDebug){
            Log.w(APP_TAG, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun w(tag: String?, msg: String) {
        if (isDebug){
            Log.w(tag, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun e(msg: String) {
        if (isDebug){
            Log.e(APP_TAG, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun e(tag: String?, msg: String) {
        if (isDebug){
            Log.e(tag, getMsgFormat(msg))
        }
    }

    /**
     * 格式化日志
     * @param msg String 日志信息
     * @return String 返回格式化后的日志
     */
    private fun getMsgFormat(msg: String): String {
        // If no caller frame is found, the template appends the text "null".
        return "$msg ;$functionName"
    }
}
