/*
 * Common reply envelope: numeric code, optional message and nullable payload.
 */
package com.alteno.curriculum.nnxyy.network.bean

data class BaseResponse<T>(val code: Int, val message: String?, val data: T?)
