/*
 * Gson-mapped reply envelope with a numeric code and a message string, which decryptResponse
 * treats as encrypted data.
 */
package com.elbebex.driver.base

import com.google.gson.annotations.SerializedName

data class BaseResponse<T>(@SerializedName("code") val code: Int = 0,
                           @SerializedName("message") val message: String? = null)
