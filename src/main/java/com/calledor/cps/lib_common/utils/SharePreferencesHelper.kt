/*
 * Keeps one instance per process over the "cps_prefs" file. getString returns null for a missing
 * key. putString writes through apply, which returns at once and writes later. syncPutString
 * writes through commit, which blocks until the write is done.
 */
package com.calledor.cps.lib_common.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own SharedPreferences file: putString writes in the background, syncPutString at once.
 */
class SharePreferencesHelper private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun syncPutString(key: String, value: String?) {
        prefs.edit().putString(key, value).commit()
    }

    companion object {
        private const val PREFS_NAME = "cps_prefs"

        @Volatile
        private var instance: SharePreferencesHelper? = null

        @JvmStatic
        fun getInstance(context: Context): SharePreferencesHelper =
            instance ?: synchronized(this) {
                instance ?: SharePreferencesHelper(context).also { instance = it }
            }
    }
}
