/*
 * Models a one-time-code reply with optional data, a message, and a success flag that defaults to
 * false.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class OTPResponse(
        @Expose
        @SerializedName("data")
        val data: Data? = null,
        @Expose
        @SerializedName("message")
        val message: String? = null,
        @Expose
        @SerializedName("success")
        val success: Boolean = false
) {
    /**
     * The code is read from the otp key as a String.
     */
    data class Data(
            @SerializedName("otp")
            val otp: String
    )
}
