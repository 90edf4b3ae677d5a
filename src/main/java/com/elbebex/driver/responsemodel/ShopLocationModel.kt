package com.elbebex.driver.responsemodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of listCardsLocations: the shops that sell recharge cards, nearest first.
 */
data class ShopLocationModel(
    @Expose
    @SerializedName("shopLocationBeanList")
    val shopLocationBeanList: List<ShopLocationBean>? = null
)
