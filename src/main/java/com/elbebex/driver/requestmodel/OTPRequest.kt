/*
 * Wraps a mobile number, which is serialized under the JSON key phone.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class OTPRequest(
   @Expose
   @SerializedName("phone")
    var mobile: String ?=null
)
