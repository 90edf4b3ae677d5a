/*
 * Gson body that pairs a device token with a driver id, both strings, under device_token and
 * driver_id.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class FirebaseUpdateTokenRequest(
    @SerializedName("device_token")
    @Expose
    var device_token: String? = null,
    @SerializedName("driver_id")
    @Expose
    var driverId: String? = null
)
