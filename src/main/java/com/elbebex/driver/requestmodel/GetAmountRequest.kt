/*
 * Gson body with a numeric request id, sent as request_id and defaulting to 0, plus a nullable
 * status string.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetAmountRequest(@SerializedName("request_id")
                            @Expose
                            var requestId: Long = 0,
                            @SerializedName("status")
                            @Expose
                            var status: String? = null)
