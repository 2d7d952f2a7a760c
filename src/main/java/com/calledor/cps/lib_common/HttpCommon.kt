package com.calledor.cps.lib_common

import android.content.Context

object HttpCommon {
    const val HTTP_SUCCESS = 0

    /**
     * The setting that points the app's servers elsewhere (e.g. -Dcps.server=http://127.0.0.1:8080):
     * unset, every address stays as the code gives it.
     */
    const val SERVER_SETTING = "cps.server"

    fun getBaseUrl(context: Context): String {
        // Returns the same base URL whatever context is passed.
        return serverUrl("https://m.shop.example/")
    }

    /**
     * The url as given, or the same path and query on the server that SERVER_SETTING names.
     */
    @JvmStatic
    fun serverUrl(url: String): String {
        val server = System.getProperty(SERVER_SETTING)
        if (server.isNullOrEmpty()) return url
        return url.replaceFirst(Regex("^[a-zA-Z]+://[^/]*"), server.trimEnd('/'))
    }
}
