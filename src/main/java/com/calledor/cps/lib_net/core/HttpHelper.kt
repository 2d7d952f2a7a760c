/*
 * Builds one shared OkHttp client builder and Retrofit instance, keeping all state in the
 * companion so every Builder instance reads and writes the same fields. init(context, baseUrl)
 * must run first, because the cache reads context and Retrofit creation reads baseUrl, both
 * lateinit. init() and create() then run initOkHttp, createRetrofit, build and a second
 * createRetrofit. The timeout setters only store values, build() applies them to the shared OkHttp
 * builder, and the second createRetrofit gives Retrofit a client that includes them.
 */
package com.calledor.cps.lib_net.core

import android.content.Context
import io.reactivex.annotations.NonNull
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class HttpHelper {
    class Builder {
        /**
         * Double-checked locking creates the OkHttp builder only once; later calls reuse it, so
         * the default timeouts, cache and the two interceptors are set on first use only.
         */
        fun initOkHttp(): Builder {
            if (okHttpBuilder == null) {
                synchronized(HttpHelper::class.java) {
                    if (okHttpBuilder == null) {
                        okHttpBuilder = createOkHttpClient()
                    }
                }
            }
            return this
        }

        /**
         * Used with TimeUnit.SECONDS below, so each default timeout is 15 seconds.
         */
        private var duration: Long = 15

        /**
         * Stores seconds in a shared companion field; it reaches OkHttp only when build() runs and
         * stays set for later Builder instances.
         */
        fun setConnectTimeout(timeout: Long): Builder {
            connectTimeout = timeout
            return this
        }

        fun setWriteTimeout(timeout: Long): Builder {
            writeTimeout = timeout
            return this
        }

        fun setReadTimeout(timeout: Long): Builder {
            readTimeout = timeout
            return this
        }

        /**
         * Only one pending interceptor is kept; a later call replaces it here, but one already
         * added by build() stays in the OkHttp builder.
         */
        fun addInterceptor(mInterceptor: Interceptor): Builder {
            interceptor = mInterceptor
            return this
        }

        fun createRetrofit(): Builder {
            val builder: Retrofit.Builder =
                createRetrofit(baseUrl)
            // Building here takes a snapshot of the OkHttp builder, so changes made later by
            // build() are not seen until createRetrofit runs again.
            builder.client(okHttpBuilder?.build())
            retrofit = builder.build()
            return this
        }

        /**
         * Null settings are skipped. The set interceptor is added once, not again on later calls.
         */
        fun build() {
            if (okHttpBuilder != null) {
                connectTimeout?.let { okHttpBuilder?.connectTimeout(it, TimeUnit.SECONDS) }
                writeTimeout?.let { okHttpBuilder?.writeTimeout(it, TimeUnit.SECONDS) }
                readTimeout?.let { okHttpBuilder?.readTimeout(it, TimeUnit.SECONDS) }
                interceptor?.let { if (!okHttpBuilder!!.interceptors().contains(it)) okHttpBuilder?.addInterceptor(it) }
                okHttpBuilder?.build()
            }
        }

        /**
         * All four timeouts start at duration; the setters can later override connect, write and
         * read, never the call timeout.
         */
        private fun createOkHttpClient(): OkHttpClient.Builder {
            return OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(duration, TimeUnit.SECONDS)
                .writeTimeout(duration, TimeUnit.SECONDS)
                .readTimeout(duration, TimeUnit.SECONDS)
                .callTimeout(duration, TimeUnit.SECONDS)
                .addInterceptor(RInterceptor.addHeaderIntercept())
                .addInterceptor(LogInterceptor())
        }

        /**
         * Each read creates a new Cache in the app cache dir, capped at 1024*1024*10 = 10,485,760
         * bytes.
         */
        private val cache: Cache
            get() = Cache(File(context.cacheDir, "HttpCache"), (1024 * 1024 * 10).toLong())

        private fun createRetrofit(baseUrl: String): Retrofit.Builder {

            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        }
    }


    companion object {
        const val API_RET_EXCEPTION = 99999

        var httpHelper: HttpHelper? = null

        // 外部获得类实例的方法
        val instance: HttpHelper?
            get() {
                if (httpHelper == null) {
                    synchronized(HttpHelper::class.java) {
                        if (httpHelper == null) {
                            httpHelper = HttpHelper()
                        }
                    }
                }
                return httpHelper
            }
        var okHttpBuilder: OkHttpClient.Builder? = null
        private var connectTimeout: Long? = null
        private var writeTimeout: Long? = null
        private var readTimeout: Long? = null
        private var interceptor: Interceptor? = null
        var retrofit: Retrofit? = null
        lateinit var context: Context
        lateinit var baseUrl: String


        // 初始化方法
        fun init(@NonNull context: Context, @NonNull baseUrl: String) {
            this.context = context
            this.baseUrl = baseUrl
        }

        fun init() {
            Builder().initOkHttp().createRetrofit().build()
            // Rebuilds Retrofit so its client includes the timeouts and interceptor just applied.
            Builder().createRetrofit()
        }

        /**
         * Overwrites the shared baseUrl and replaces the shared Retrofit on every call;
         * checkNotNull throws IllegalStateException if cls or retrofit is null.
         */
        fun <T> create(cls: Class<T>?, baseUrl: String): T {
            this.baseUrl = baseUrl
            Builder().initOkHttp().createRetrofit().build()
            Builder().createRetrofit()
            checkNotNull(cls)
            checkNotNull(retrofit)
            return retrofit!!.create(cls)
        }
    }
}
