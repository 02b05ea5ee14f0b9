/*
 * Feedback POST body; the defaults let it be created empty and filled in field by field.
 */
package com.alteno.curriculum.nnxyy.network.bean

data class FeedbackBean(
    var appVersion: String = "",
    var deviceId: String = "",
    var contactInformation: String = "",
    var content: String = "",
    var feedbackType: Int = 0
)
