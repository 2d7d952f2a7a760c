package com.calledor.cps.lib_common

import android.content.Context

object HttpCommon {
    const val HTTP_SUCCESS = 0
    fun getBaseUrl(context: Context): String {
        // Returns the same base URL whatever context is passed.
        return "https://m.shop.example/"
    }
}
