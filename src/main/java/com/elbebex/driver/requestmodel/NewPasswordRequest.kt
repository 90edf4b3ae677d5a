/*
 * Carries a new password and its confirmation, under the keys password and password_confirmation,
 * for the company_id given, which defaults to 0.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class NewPasswordRequest(
    @Expose @SerializedName("company_id")
    var companyId: Long = 0,

    @Expose @SerializedName("password")
    var password: String ?= null,

    @Expose @SerializedName("password_confirmation")
    var confirmPassword: String ?= null
)
