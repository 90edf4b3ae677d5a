package com.elbebex.driver.responsemodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Reply of the multipart /edit_profile call (not encrypted, not wrapped in MainResponse). Nothing
 * calls updateProfile.
 */
data class EditProfileResponse(
    @Expose
    @SerializedName("code")
    val code: Int = 0,
    @Expose
    @SerializedName("message")
    val message: String? = null
)
