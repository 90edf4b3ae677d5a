/*
 * Describes a JSON response as Kotlin data classes that Gson fills by matching each field to the
 * key in its SerializedName. The top level holds an optional list of requests. Each request
 * carries order, payment, store and client details, plus source and destination locations as
 * coordinate lists with a type.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

/**
 * Because the only parameter has a default, Kotlin gives this class a no-arg constructor, so a
 * response without "requests" leaves the list null.
 */
data class ClientReqListResponse(


    @SerializedName("requests") val requests : ArrayList<Request>? = null
)
{

    /**
     * Request has no no-arg constructor, so Gson fills it without running Kotlin's null checks,
     * and a missing key leaves even a non-null field null. Gson reads the Any-typed ids as a
     * Double, String, map or list, depending on the JSON.
     */
    data class Request(

        @SerializedName("city") val city : String,
        @SerializedName("client_id") val clientId : Int,
        @SerializedName("created_at") val createdAt : String,
        @SerializedName("delivery_address") val deliveryAddress : String,
        @SerializedName("dest_location") val destLocation : DestLocation,
        @SerializedName("driver_id") val driverId : Any,
        @SerializedName("drivers_count") val driversCount : Int,
        @SerializedName("_id") val id : String,
        @SerializedName("order_comments") val orderComments : String,
        @SerializedName("order_details") val orderDetails : String,
        @SerializedName("order_estimated_price") val orderEstimatedPrice : String,
        @SerializedName("order_id") val orderId : Int,
        @SerializedName("payment_card") val paymentCard : String,
        @SerializedName("payment_type") val paymentType : String,
        @SerializedName("promo_code") val promoCode : String,
        @SerializedName("promo_id") val promoId : Any,
        @SerializedName("request_time") val requestTime : String,
        @SerializedName("source_location") val sourceLocation : SourceLocation,
        @SerializedName("status") val status : Int,
        @SerializedName("store_address") val storeAddress : String,
        @SerializedName("store_name") val storeName : String,
        @SerializedName("updated_at") val updatedAt : String,
        @SerializedName("store_to_client_distance") val storeToClientDistance : Double?,
        @SerializedName("store_to_client_duration") val storeToClientDuration : Double?
    )
    {

        // Gson does not check how many values coordinates holds.
        data class SourceLocation(

            @SerializedName("coordinates") val coordinates : List<Double>,
            @SerializedName("type") val type : String
        )


        // Has the same shape as SourceLocation but is a separate type.
        data class DestLocation (

            @SerializedName("coordinates") val coordinates : List<Double>,
            @SerializedName("type") val type : String
        )

    }

}
