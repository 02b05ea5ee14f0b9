/*
 * Builds the Retrofit ApiService on the base URL read from resources, with Gson converting bodies.
 * Because it reads AppUtils.app, that must already be set.
 */
package com.alteno.curriculum.nnxyy.network

import com.alteno.curriculum.nnxyy.R
import com.alteno.curriculum.nnxyy.util.AppUtils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The app has one backend, at R.string.api_base_url; callers pass 1. */
class RetrofitClient(@Suppress("UNUSED_PARAMETER") serverType: Int) {
    /**
     * Each call builds a new Retrofit instance.
     */
    fun apiService(): ApiService = Retrofit.Builder()
        .baseUrl(AppUtils.app.getString(R.string.api_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
