/*
 * Holds a JSON body giving platform, product and version as strings.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Each property is written under its own name as the JSON key.
 */
data class CheckversionRequest(
        @Expose
        @SerializedName("platform")
        var platform: String? = null,
        @Expose
        @SerializedName("product")
        var product: String? = null,
        @Expose
        @SerializedName("version")
        var version: String? = null)
