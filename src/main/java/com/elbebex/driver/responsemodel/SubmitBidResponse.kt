package com.elbebex.driver.responsemodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of makeBid. The app reads only the envelope (output_code, displayMessage), not this.
 */
data class SubmitBidResponse(
    @Expose
    @SerializedName("message")
    val message: String? = null
)
