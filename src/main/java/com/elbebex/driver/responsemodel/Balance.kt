/*
 * Gson model holding the JSON "balance" field as a nullable string.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

data class Balance(
    @SerializedName("balance")
    val balance: String?
)
