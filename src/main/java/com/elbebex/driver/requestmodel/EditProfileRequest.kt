/*
 * Gson body with company id, name, email and a picture string sent under the key profile_picture;
 * only companyId is non-null, and it defaults to 0.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EditProfileRequest(

    @SerializedName("company_id")
    @Expose
    var companyId: Long = 0,
    @SerializedName("name")
    @Expose
    var name: String? = null,
    @SerializedName("email")
    @Expose
    var email: String? = null,
    @SerializedName("profile_picture")
    @Expose
    var profile_pic: String? = null
)
