/*
 * Status bar helpers: one moves a view's content below the status bar, the other turns dark status
 * bar icons on or off.
 */
package com.alteno.curriculum.nnxyy.util

import android.app.Activity
import android.view.View

object StatusBarUtils {
    fun adjustTopPadding(view: View) {
        val res = view.resources
        val height = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))
        // Adds the height to the current top padding, so calling this twice pads twice.
        view.setPadding(view.paddingLeft, view.paddingTop + height, view.paddingRight, view.paddingBottom)
    }

    fun setLightMode(activity: Activity, light: Boolean) {
        val decor = activity.window.decorView
        // Clears the light flag and keeps every other flag, so light=false turns it off and
        // light=true sets it again.
        val flags = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        decor.systemUiVisibility = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags
    }
}
