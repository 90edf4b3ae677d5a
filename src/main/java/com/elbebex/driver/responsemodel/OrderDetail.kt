/*
 * Describes one ordered item with its name, its count as a String, and an add-ons string that may
 * be null.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

data class OrderDetail(
        @SerializedName("name")
        val name: String,
        @SerializedName("count")
        val count: String,
        @SerializedName("addons_string")
        val addons: String?
)
