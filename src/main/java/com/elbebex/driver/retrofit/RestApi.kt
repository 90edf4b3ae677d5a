/*
 * Declares the app's HTTP endpoints for Retrofit, which builds the implementation from the
 * annotations and resolves each path against the base URL the client was configured with. Most
 * methods return an RxJava Flowable that emits a single parsed response, or an error when the call
 * fails. The endpoints come in two styles. Relative paths such as "edit_profile" send a
 * RequestBody or multipart parts and get typed response models back. Absolute paths beginning with
 * "/" drop any path in the base URL, send their whole payload as one "message" query parameter,
 * and return a BaseResponse wrapping a String.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.BaseResponse
import com.elbebex.driver.responsemodel.ClientReqListResponse
import com.elbebex.driver.responsemodel.EditProfileResponse
import com.elbebex.driver.responsemodel.GetAmountResponse
import com.elbebex.driver.responsemodel.OTPResponse
import com.elbebex.driver.responsemodel.SignUpResponse
import com.elbebex.driver.responsemodel.UserDetailResponse

import io.reactivex.Flowable

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * REST API access points for retrofit
 */
interface RestApi {

    /**
     * Sends the caller-built RequestBody as the raw POST body, and the Accept header asks the
     * server for JSON. The callers decide what the body contains.
     */
    @Headers("Accept: application/json")
    @POST("change-request-status")
    fun callChangeRequestStatus(@Body body: RequestBody): Flowable<BaseResponse<String>>

    @POST("reset_password")
    fun callChangePassword(@Body body: RequestBody): Flowable<BaseResponse<String>>

    @POST("update_lang")
    fun updateLanguage(@Body body: RequestBody): Flowable<BaseResponse<String>>

    /**
     * Sends a multipart form with three named text parts and no file part. It uses the same
     * "edit_profile" route as callUpdateProfileWithImage.
     */
    @Headers("Accept: application/json")
    @POST("edit_profile")
    @Multipart
    fun callUpdateProfileWithoutImage(@Part("company_id") companyId: RequestBody,
                                      @Part("name") name: RequestBody,
                                      @Part("email") email: RequestBody): Flowable<EditProfileResponse>

    /**
     * The file part has no name in its annotation because a MultipartBody.Part carries its own
     * name and filename. When file is null, Retrofit leaves that part out, so the request then
     * matches callUpdateProfileWithoutImage.
     */
    @Headers("Accept: application/json")
    @POST("edit_profile")
    @Multipart
    fun callUpdateProfileWithImage(@Part("company_id") companyId: RequestBody,
                                   @Part("name") name: RequestBody,
                                   @Part("email") email: RequestBody,
                                   @Part file: MultipartBody.Part?): Flowable<EditProfileResponse>

    /**
     * Takes no parameters, so the request only reaches the server with whatever identifies the
     * session that the configured client adds.
     */
    @Headers("Accept: application/json")
    @GET("logout")
    fun logout(): Flowable<BaseResponse<String>>

    /**
     * Returns the profile as a typed UserDetailResponse rather than a wrapped string.
     */
    @Headers("Accept: application/json")
    @GET("company_detail")
    fun callGetProfile(): Flowable<UserDetailResponse>

    /**
     * Retrofit appends page to the URL as "?page=N" while the filters travel in the POST body. For
     * example, pageCount 2 requests "submitted-bid-request?page=2".
     */
    @Headers("Accept: application/json")
    @POST("submitted-bid-request")
    fun callGetSubmitedBidRequest(@Body body: RequestBody,
                                  @Query("page") pageCount: Int): Flowable<ClientReqListResponse>

    @POST("get_payable_amount")
    fun callGetPayableAmount(@Body body: RequestBody): Flowable<GetAmountResponse>

    @POST("send_otp")
    fun callResend(@Body body: RequestBody): Flowable<OTPResponse>

    /**
     * Either file part may be null, and Retrofit omits any null part. A sign-up can therefore
     * carry zero, one or two files alongside the four text fields.
     */
    @Headers("Accept: application/json")
    @POST("register")
    @Multipart
    fun callSignUp(@Part("name") name: RequestBody,
                   @Part("phone") phone: RequestBody,
                   @Part("email") email: RequestBody,
                   @Part("password") password: RequestBody,
                   @Part file1: MultipartBody.Part?,
                   @Part file2: MultipartBody.Part?): Flowable<SignUpResponse>


    /**
     * Retrofit URL-encodes the body string and places it in the query, so the whole payload sits
     * in the URL. Larger payloads therefore make longer request lines. The data comes back as the
     * String inside BaseResponse, and callers must decode it themselves.
     */
    @POST("/api/v1.0/driver/login")
    fun callLogin(@Query("message") body: String): Flowable<BaseResponse<String>>

    /**
     * Uses the v2.0 delivery path, while login and a few other endpoints further down stay on the
     * v1.0 driver path. Both sit under the host root.
     */
    @GET("/api/v2.0/delivery/driver/getRequests")
    fun callGetClientRequest(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/makeBid")
    fun callSubmitBid(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/getActiveBid")
    fun getActiveBid(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/getRequest")
    fun callGetClientRequestDetail(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/GetReferralPlan")
    fun getReferPlans(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/getBalance")
    fun getBalance(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/GetBonusPlan")
    fun getBonus(@Query("message") body: String): Flowable<BaseResponse<String>>

    /**
     * The OTP flow is split across two endpoints: sendOtp requests a code and verifyOtp submits
     * it. Each takes its own message string.
     */
    @POST("/api/v2.0/delivery/driver/sendOTP")
    fun sendOtp(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/verifyOTP")
    fun verifyOtp(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/getCurrentRequests")
    fun callGetActiveRequest(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/cancelBid")
    fun cancelBid(@Query("message") body: String): Flowable<BaseResponse<String>>

    /**
     * goOnline and goOffline are separate POSTs, and checkOnlineOfflineStatus reads the current
     * state back with a GET.
     */
    @POST("/api/v2.0/delivery/driver/goOnline")
    fun goOnline(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/getStatus")
    fun checkOnlineOfflineStatus(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/goOffline")
    fun goOffline(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/getCompletedRequests")
    fun callGetPreviousRequest(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/getInvoice")
    fun getInvoice(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/editBid")
    fun editBid(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/updateDeviceToken")
    fun sendFcmToken(@Query("message") body: String): Flowable<BaseResponse<String>>

    /**
     * Each delivery stage, from store arrival to delivery and cash collection, has its own
     * endpoint. Each one carries only the message string the caller builds.
     */
    @POST("/api/v2.0/delivery/driver/arrivedToStore")
    fun arrivedToStore(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/leftStore")
    fun leftStore(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/reachedClient")
    fun reachedToClient(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/orderDelivered")
    fun orderDelivered(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/CollectCash")
    fun cashCollected(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/BadOrderByCustomer")
    fun customerNotRespond(@Query("message") body: String): Flowable<BaseResponse<String>>

    /**
     * The decision on a cancellation is sent as a GET. Only the chosen route, acceptCancel or
     * rejectCancel, distinguishes the answer.
     */
    @GET("/api/v2.0/delivery/driver/acceptCancel")
    fun acceptCancel(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/rejectCancel")
    fun rejectCancel(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/ChatNotification")
    fun chatMsgToServer(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/EditInvoice")
    fun editInvoice(@Query("message") body: String): Flowable<BaseResponse<String>>

    /**
     * This is back on the v1.0 driver path, like login, driverLocation, chargeCard,
     * listCardsLocations and resetPassword.
     */
    @POST("/api/v1.0/driver/checkAppVersion")
    fun checkVersion(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v1.0/driver/driverLocation")
    fun driverLocation(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v1.0/driver/chargeCard")
    fun chargeCard(@Query("message") body: String): Flowable<BaseResponse<String>>

    @GET("/api/v2.0/delivery/driver/getETA")
    fun getETA(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v1.0/driver/listCardsLocations")
    fun listCardsLocations(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v2.0/delivery/driver/setActualCost")
    fun setActualCost(@Query("message") body: String): Flowable<BaseResponse<String>>

    @POST("/api/v1.0/driver/resetPassword")
    fun resetPassword(@Query("message") body: String): Flowable<BaseResponse<String>>

    /**
     * This is the only method that returns a plain Call<ResponseBody>, so the caller must execute
     * or enqueue it and read the raw body. Its four query values are appended individually rather
     * than packed into a message string. The offset value selects the page of history.
     */
    @GET("/driver/payment/portal")
    fun paymentHistory(@Query("driver_id") driver_id: Long,
                       @Query("lang") lang: String,
                       @Query("token") token: String,
                       @Query("offset") offset: Int): Call<ResponseBody>

}
