/*
 * Holds one request id, which Gson serializes under the JSON key req_id.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CustomerNotRespondRequest(
    @SerializedName("req_id")
    @Expose
    var requestId: String? = null
)
