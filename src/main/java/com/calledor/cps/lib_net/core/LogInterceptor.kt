package com.calledor.cps.lib_net.core

import com.calledor.cps.lib_common.utils.LogUtil
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request's method and url, and its answer's code and time, through LogUtil.
 */
class LogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        LogUtil.d(TAG, "--> ${request.method} ${request.url}")
        val response = chain.proceed(request)
        LogUtil.d(TAG, "<-- ${response.code} ${request.url} (${(System.nanoTime() - start) / 1_000_000}ms)")
        return response
    }

    companion object {
        private const val TAG = "LogInterceptor"
    }
}
