/*
 * Holds a latitude and longitude pair, both mutable and defaulting to 0.0.
 */
package com.elbebex.driver.responsemodel

data class UserLocation(
        var latitude: Double = 0.0,
        var longitude: Double = 0.0
)
