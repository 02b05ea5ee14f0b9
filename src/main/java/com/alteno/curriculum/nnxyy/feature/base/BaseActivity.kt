/*
 * Sets up every screen that extends it. onCreate gives the application to AppUtils, inflates
 * layoutId, then calls initView and initData in that order, so views exist before data is loaded.
 */
package com.alteno.curriculum.nnxyy.feature.base

import android.app.Activity
import android.os.Bundle
import com.alteno.curriculum.nnxyy.util.AppUtils

abstract class BaseActivity : Activity() {
    abstract val layoutId: Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The utils take the application context from here.
        AppUtils.app = application
        setContentView(layoutId)
        initView(savedInstanceState)
        initData()
    }
}
