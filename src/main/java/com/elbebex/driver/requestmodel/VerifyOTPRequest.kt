/*
 * Holds the phone, OTP and device details for OTP verification; mobile is written under the JSON
 * key phone, and unset fields stay null.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VerifyOTPRequest (
    @Expose
    @SerializedName("phone")
    var mobile: String? = null,
    @Expose
    @SerializedName("otp")
    var otp: String? = null,
    @Expose
    @SerializedName("device_token")
    var deviceToken: String? = null,
    @Expose
    @SerializedName("device_type")
    var deviceType: String? = null
)
