/*
 * Base RxJava observer that hands each item to onSuccess and turns any error into a user-facing
 * message and code for onFailure. Subclasses implement those two callbacks; onStart only logs, and
 * onComplete does nothing unless overridden.
 */
package com.calledor.cps.lib_net.core

import android.content.Context
import com.google.gson.JsonParseException
import com.calledor.cps.lib_common.utils.LogUtil
import io.reactivex.observers.DefaultObserver
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException
import retrofit2.HttpException

abstract class RxSubscriber<T>(val context: Context) : DefaultObserver<T>() {

    override fun onStart() {
        LogUtil.d("onStart")
    }

    override fun onError(e: Throwable) {
        handleError(e)
    }

    private fun handleError(e: Throwable) {
        var message: String
        var code = -1
        try {
            LogUtil.e("t===== ${e.message}")
            // code stays -1 except for HttpException, where it becomes the HTTP status; 403 and
            // 404 get their own messages, and any other status gets a generic one.
            message = when (e) {
                is UnknownHostException -> {
                    "网络异常，请检查网络后重试"
                }
                is HttpException -> {
                    code = e.code()
                    when (code) {
                        403 -> "请求被拒绝，请联系客服处理"
                        404 -> "您访问的资源不可用，请联系客服处理"
                        else -> "请求失败，稍后重试"
                    }
                }
                is SocketTimeoutException -> {
                    "网络连接超时"
                }
                is JsonParseException, is JSONException -> {
                    "解析错误"
                }
                is ConnectException -> {
                    "网络连接失败"
                }
                else -> {
                    LogUtil.d("-------1 ${e.localizedMessage}")
                    "请求失败，请稍后重试"
                }
            }
            LogUtil.d("message $message")
            // RxJava does not call onComplete after onError, so it is called here to give
            // subclasses a final callback before onFailure.
            onComplete()
            onFailure(message, code)
        } catch (e1: Exception) {
            LogUtil.d("message ${e1.message}")
            onComplete()
            // If building the message throws, onFailure gets that exception's message with the
            // ERROR code instead.
            onFailure(e1.message, ERROR)
        }
    }

    abstract fun onSuccess(response: T)

    abstract fun onFailure(msg: String?, code: Int)

    override fun onComplete() {

    }

    override fun onNext(t: T) {
        onSuccess(t)
    }

    private fun onNoNetWork() {

    }

    private fun showLoading() {

    }

    protected fun showProgress() {}

    companion object {
        const val ERROR = 0x258
    }
}
