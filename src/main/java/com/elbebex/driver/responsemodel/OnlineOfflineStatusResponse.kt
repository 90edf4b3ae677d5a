/*
 * Holds the online flag as a mutable Int that defaults to 0.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

data class OnlineOfflineStatusResponse(
        @SerializedName("online")
        var online: Int = 0

) {

}
