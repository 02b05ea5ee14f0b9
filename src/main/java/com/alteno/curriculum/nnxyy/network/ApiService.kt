/*
 * Retrofit declaration of the two backend calls, both suspend functions. Feedback is POSTed as a
 * JSON body, and the catalogue is fetched with appId as a query parameter; both come back in
 * BaseResponse.
 */
package com.alteno.curriculum.nnxyy.network

import com.alteno.curriculum.nnxyy.feature.dcjh.bean.LessonBean
import com.alteno.curriculum.nnxyy.network.bean.BaseResponse
import com.alteno.curriculum.nnxyy.network.bean.FeedbackBean
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("feedback")
    suspend fun submitFeedback(@Body feedback: FeedbackBean): BaseResponse<Any>

    @GET("books")
    suspend fun getBookList(@Query("appId") appId: String): BaseResponse<List<LessonBean>>
}
