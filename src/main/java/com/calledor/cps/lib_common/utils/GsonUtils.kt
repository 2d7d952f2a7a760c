package com.calledor.cps.lib_common.utils

import com.google.gson.Gson

/**
 * One shared Gson for turning objects into JSON text.
 */
object GsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun toJson(any: Any?): String = gson.toJson(any)
}
