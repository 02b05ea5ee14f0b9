/*
 * Shows a short toast through the application context held in AppUtils.
 */
package com.alteno.curriculum.nnxyy.util

import android.widget.Toast

object ToastUtils {
    fun showShort(message: String) {
        Toast.makeText(AppUtils.app, message, Toast.LENGTH_SHORT).show()
    }
}
