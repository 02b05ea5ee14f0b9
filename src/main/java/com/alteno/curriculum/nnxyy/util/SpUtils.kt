/*
 * Reads and writes strings in one private preferences file, fetched from AppUtils.app on each
 * access. apply makes a new value readable at once.
 */
package com.alteno.curriculum.nnxyy.util

import android.content.Context

object SpUtils {
    private val prefs get() = AppUtils.app.getSharedPreferences("nnxyy", Context.MODE_PRIVATE)

    fun getString(key: String, defValue: String): String = prefs.getString(key, defValue) ?: defValue

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
