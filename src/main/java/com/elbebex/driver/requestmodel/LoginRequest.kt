package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Property mobile goes out under the JSON key phone_number, and null fields are sent as null.
 */
data class LoginRequest(
    @Expose @SerializedName("phone_number")
    var mobile: String? = null,

    @Expose @SerializedName("password")
    var password: String? = null,

    @Expose @SerializedName("device_token")
    var deviceToken: String? = null,

    @Expose @SerializedName("device_type")
    var deviceType: String? = null
)
