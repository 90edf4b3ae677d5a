/*
 * Generic Gson wrapper for responses holding a typed body, a numeric output_code and a
 * displayMessage string.
 */
package com.elbebex.driver.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MainResponse<T>{


        @SerializedName("body")
        @Expose
        var body: T? = null

        @SerializedName("output_code")
        @Expose
        var outputCode: Int = 0

        @SerializedName("displayMessage")
        @Expose
        var message: String= ""

}
