/*
 * The device id is a random UUID kept under device_id through SpUtils, not taken from the
 * hardware.
 */
package com.alteno.curriculum.nnxyy.util

import java.util.UUID

object DeviceUtils {
    // Made once and stored, so every call returns the same id.
    fun getUniqueDeviceId(): String =
        SpUtils.getString("device_id", "").ifEmpty {
            UUID.randomUUID().toString().also { SpUtils.putString("device_id", it) }
        }
}
