/*
 * Carries the sign-up fields as nullable strings, each null by default, for Gson to serialize
 * under its SerializedName key.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SignUpRequest (
    @Expose
    @SerializedName("phone")
    var phone: String? = null,
    @Expose
    @SerializedName("name")
    var name: String? = null,
    @Expose
    @SerializedName("email")
    var email: String? = null,
    @Expose
    @SerializedName("password")
    var password: String? = null,
    var confirm_password: String? = null,

    @Expose
    @SerializedName("profile_pic")
    var profile_pic: String? = null,
    @Expose
    @SerializedName("document_pic")
    var document_pic: String? = null
)
