package com.elbebex.driver.responsemodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Reply of the multipart /register call (not encrypted, not wrapped in MainResponse). Nothing
 * calls register.
 */
data class SignUpResponse(
    @Expose
    @SerializedName("code")
    val code: Int = 0,
    @Expose
    @SerializedName("message")
    val message: String? = null
)
