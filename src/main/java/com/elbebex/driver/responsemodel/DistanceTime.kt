/*
 * Carries a distance and time pair as doubles, read from the JSON keys ditance and time, each
 * defaulting to 0.0.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

data class DistanceTime(
        @SerializedName("ditance")
        val ditance: Double = 0.0,
        @SerializedName("time")
        val time: Double = 0.0
)
