package com.calledor.cps.lib_net.core

import com.calledor.cps.lib_common.utils.UserAgent
import okhttp3.Interceptor

/**
 * Request interceptors of the app's HTTP client.
 */
object RInterceptor {

    /**
     * Adds the app's user agent to every request, as its other network calls do.
     */
    @JvmStatic
    fun addHeaderIntercept(): Interceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context))
            .build()
        chain.proceed(request)
    }
}
