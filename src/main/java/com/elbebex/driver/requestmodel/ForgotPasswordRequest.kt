/*
 * Gson body that carries a single phone number under the JSON key phone_number.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ForgotPasswordRequest(
    @SerializedName("phone_number")
    @Expose
    var phone_number: String? = null
)
