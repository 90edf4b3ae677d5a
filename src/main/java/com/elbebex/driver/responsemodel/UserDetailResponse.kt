package com.elbebex.driver.responsemodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Reply of the profile call (not encrypted, not wrapped in MainResponse). Nothing calls
 * getProfile.
 */
data class UserDetailResponse(
    @Expose
    @SerializedName("code")
    val code: Int = 0,
    @Expose
    @SerializedName("message")
    val message: String? = null,
    @Expose
    @SerializedName("data")
    val data: Data? = null
)
