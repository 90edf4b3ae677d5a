/*
 * Maps the JSON body of a driver login reply onto Kotlin objects through Gson. Gson matches each
 * JSON key to the property whose @SerializedName carries that key, not to the Kotlin property
 * name. The outer class holds one driver record plus two lists, and each list element is parsed
 * into its own nested class. Every property is nullable, so a key that is absent or explicitly
 * null leaves the field null instead of failing the parse, and callers must null-check before use.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

/**
 * All three constructor parameters have defaults, so Kotlin on the JVM also emits a no-argument
 * constructor that Gson can call, and a missing key keeps the declared null default. An empty JSON
 * object therefore yields a LoginResponse whose driver, walkerCars and walkerTypes are all null.
 * An empty JSON array yields an empty list rather than null.
 */
data class LoginResponse(
    @SerializedName("driver")
    val driver: Driver? = null,
    @SerializedName("walker_cars")
    val walkerCars: List<WalkerCar>? = null,
    @SerializedName("walker_types")
    val walkerTypes: List<WalkerType>? = null,
) {
    /**
     * Properties typed Any? accept whatever JSON shape arrives through Gson's generic object
     * handling: a number becomes a Double, an object a map, an array a list, so "version": 3 is
     * held as 3.0. Flags such as isActive, isAvailable and isApproved are Int, so callers compare
     * them with numbers. A JSON true or false in one of those keys makes Gson throw rather than
     * leave null. Amounts are split between String fields like balance and bonusCash and Double
     * fields like penalties, so the strings need converting before any arithmetic across them.
     */
    data class Driver(
        @SerializedName("id")
        val id: Long?,
        @SerializedName("citc_id")
        val citcId: String?,
        @SerializedName("citc_error")
        val citcError: Any?,
        @SerializedName("first_name")
        val firstName: String?,
        @SerializedName("last_name")
        val lastName: String?,
        @SerializedName("phone")
        val phone: String?,
        @SerializedName("email")
        val email: String?,
        @SerializedName("balance")
        val balance: String?,
        @SerializedName("password")
        val password: String?,
        @SerializedName("picture")
        val picture: String?,
        @SerializedName("bio")
        val bio: String?,
        @SerializedName("address")
        val address: String?,
        @SerializedName("city")
        val city: String?,
        @SerializedName("country")
        val country: Int?,
        @SerializedName("dob")
        val dob: String?,
        @SerializedName("device_token")
        val deviceToken: String?,
        @SerializedName("food_device_token")
        val foodDeviceToken: String?,
        @SerializedName("device_type")
        val deviceType: String?,
        @SerializedName("version")
        val version: Any?,
        @SerializedName("language")
        val language: String?,
        @SerializedName("neglected")
        val neglected: Int?,
        @SerializedName("rejected")
        val rejected: Int?,
        @SerializedName("login_by")
        val loginBy: Any?,
        @SerializedName("token")
        val token: Any?,
        @SerializedName("user_token")
        val userToken: String?,
        @SerializedName("email_activation")
        val emailActivation: Int?,
        @SerializedName("token_expiry")
        val tokenExpiry: Any?,
        @SerializedName("created_at")
        val createdAt: String?,
        @SerializedName("updated_at")
        val updatedAt: String?,
        @SerializedName("is_active")
        val isActive: Int?,
        @SerializedName("is_available")
        val isAvailable: Int?,
        @SerializedName("food_online")
        val foodOnline: Int?,
        @SerializedName("latitude")
        val latitude: Double?,
        @SerializedName("longitude")
        val longitude: Double?,
        @SerializedName("comment")
        val comment: Any?,
        @SerializedName("is_approved")
        val isApproved: Int?,
        @SerializedName("type")
        val type: Any?,
        @SerializedName("allow_other_car_type_request")
        val allowOtherCarTypeRequest: Int?,
        @SerializedName("rec_mob")
        val recMob: Any?,
        @SerializedName("activation_code")
        val activationCode: Any?,
        @SerializedName("optin")
        val optin: Int?,
        @SerializedName("by_hour")
        val byHour: Int?,
        @SerializedName("timezone")
        val timezone: String?,
        @SerializedName("deleted_at")
        val deletedAt: Any?,
        @SerializedName("rate")
        val rate: Double?,
        @SerializedName("rate_count")
        val rateCount: Int?,
        @SerializedName("driver_rating")
        val driverRating: Float?,
        @SerializedName("iban")
        val iban: String?,
        @SerializedName("captainIdentityNumber")
        val captainIdentityNumber: String?,
        @SerializedName("priority")
        val priority: Any?,
        @SerializedName("region_id")
        val regionId: Long?,
        @SerializedName("company_id")
        val companyId: Int?,
        @SerializedName("saudi_rel")
        val saudiRel: Any?,
        @SerializedName("work_visa")
        val workVisa: Any?,
        @SerializedName("test_account")
        val testAccount: Int?,
        @SerializedName("penalties")
        val penalties: Double?,
        @SerializedName("old_company")
        val oldCompany: Any?,
        @SerializedName("flaged")
        val flaged: Int?,
        @SerializedName("referral")
        val referral: Any?,
        @SerializedName("bonus_date")
        val bonusDate: Any?,
        @SerializedName("bonus_id")
        val bonusId: Any?,
        @SerializedName("bonus_trips")
        val bonusTrips: Int?,
        @SerializedName("bonus_cash")
        val bonusCash: String?
    )

    /**
     * One car linked to the driver. A full plate has to be assembled by the caller from
     * plateNumber and the three plateLetter strings. Because plateNumber is an Int, it keeps no
     * leading zeros. Values such as color, cartype, carcat and plateType arrive as Int codes, not
     * text, so showing them needs a lookup elsewhere.
     */
    data class WalkerCar(
        @SerializedName("id")
        val id: Int?,
        @SerializedName("car_model")
        val carModel: String?,
        @SerializedName("color")
        val color: Int?,
        @SerializedName("cartype")
        val cartype: Int?,
        @SerializedName("carcat")
        val carcat: Int?,
        @SerializedName("car_number")
        val carNumber: String?,
        @SerializedName("walker_id")
        val walkerId: Int?,
        @SerializedName("vehicleSequenceNumber")
        val vehicleSequenceNumber: Int?,
        @SerializedName("plateNumber")
        val plateNumber: Int?,
        @SerializedName("plateLetterRight")
        val plateLetterRight: String?,
        @SerializedName("plateLetterMiddle")
        val plateLetterMiddle: String?,
        @SerializedName("plateLetterLeft")
        val plateLetterLeft: String?,
        @SerializedName("tags")
        val tags: String?,
        @SerializedName("model_year")
        val modelYear: Int?,
        @SerializedName("plate_type")
        val plateType: Int?,
        @SerializedName("selected")
        val selected: Int?,
        @SerializedName("created_at")
        val createdAt: String?,
        @SerializedName("updated_at")
        val updatedAt: String?,
        @SerializedName("type")
        val type: String?
    )

    /**
     * One vehicle category together with its pricing values. Most prices are Double, but
     * initialWaitingPrice and mchargeamount are String. Combining either of them with basePrice or
     * pricePerUnitDistance needs a parse first, and that parse fails on non-numeric text. If one
     * of the Double fields receives a JSON value that is not a number, Gson throws during the
     * whole LoginResponse parse instead of nulling just that field.
     */
    data class WalkerType(
        @SerializedName("id")
        val id: Int?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("name_ar")
        val nameAr: String?,
        @SerializedName("max_size")
        val maxSize: String?,
        @SerializedName("is_visible")
        val isVisible: Int?,
        @SerializedName("created_at")
        val createdAt: String?,
        @SerializedName("updated_at")
        val updatedAt: String?,
        @SerializedName("icon")
        val icon: String?,
        @SerializedName("price_per_unit_distance")
        val pricePerUnitDistance: Double?,
        @SerializedName("price_per_unit_time")
        val pricePerUnitTime: Double?,
        @SerializedName("base_price")
        val basePrice: Double?,
        @SerializedName("initial_waiting_price")
        val initialWaitingPrice: String?,
        @SerializedName("base_distance")
        val baseDistance: Double?,
        @SerializedName("mchargeamount")
        val mchargeamount: String?,
        @SerializedName("cancelfee")
        val cancelfee: Double?,
        @SerializedName("ordr")
        val ordr: Int?
    )
}
