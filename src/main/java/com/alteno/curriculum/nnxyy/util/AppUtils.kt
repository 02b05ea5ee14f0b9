/*
 * Holds the application for the static helpers. A helper that reads app before it is set makes
 * lateinit throw.
 */
package com.alteno.curriculum.nnxyy.util

import android.app.Application

object AppUtils {
    lateinit var app: Application

    fun getAppVersionName(): String =
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""

    // 1, then 3-9, then 9 digits.
    fun isValidChinesePhoneNumber(phone: String): Boolean = Regex("^1[3-9]\\d{9}$").matches(phone)
}
