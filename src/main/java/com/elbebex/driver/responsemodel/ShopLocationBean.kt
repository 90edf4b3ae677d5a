package com.elbebex.driver.responsemodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One recharge-card shop. distance is in kilometres from the driver; lat and lng are read without
 * a null check, so a missing coordinate reads as 0.0.
 */
data class ShopLocationBean(
    @Expose
    @SerializedName("shopName")
    val shopName: String? = null,
    @Expose
    @SerializedName("shopAddress")
    val shopAddress: String? = null,
    @Expose
    @SerializedName("shopWorking")
    val shopWorking: String? = null,
    @Expose
    @SerializedName("shopPhone")
    val shopPhone: String? = null,
    @Expose
    @SerializedName("distance")
    val distance: Double? = null,
    @Expose
    @SerializedName("lat")
    val lat: Double = 0.0,
    @Expose
    @SerializedName("lng")
    val lng: Double = 0.0
)
