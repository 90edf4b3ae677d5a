/*
 * Wraps the app's Retrofit service, reached through context.apiRequest().api, behind the
 * ApiRepository callbacks. Each method builds a wire form of its request, starts the call, and
 * later hands the outcome to successHandler or failHandler. Most endpoints follow one path: the
 * request is turned into JSON text (Gson for typed requests, toString for JSONObject ones) and run
 * through EncryptionUtils.encrypt_data. The reply's message field then goes through
 * EncryptionUtils.decrypt_data and is parsed by Gson into a MainResponse with a TypeToken. A
 * smaller group uses Utility.getRequest and passes on the converter's typed reply unchanged,
 * register and updateProfile send multipart forms, and paymentHistory uses a plain Retrofit Call;
 * no state is kept between calls.
 */
package com.elbebex.driver.retrofit

import android.annotation.SuppressLint
import android.content.Context

import com.elbebex.driver.apiRequest
import com.elbebex.driver.base.BaseResponse
import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.gson
import com.elbebex.driver.requestmodel.ActiveBidRequest
import com.elbebex.driver.requestmodel.ArrivedToStoreRequest
import com.elbebex.driver.requestmodel.CancelBidRequest
import com.elbebex.driver.requestmodel.CancelOrderRequest
import com.elbebex.driver.requestmodel.CashCollectedRequest
import com.elbebex.driver.requestmodel.ChatMsgRequest
import com.elbebex.driver.requestmodel.CheckversionRequest
import com.elbebex.driver.requestmodel.ClientsReqListRequest
import com.elbebex.driver.requestmodel.CustomerNotRespondRequest
import com.elbebex.driver.requestmodel.EditBidRequest
import com.elbebex.driver.requestmodel.EditInvoiceRequest
import com.elbebex.driver.requestmodel.EditProfileRequest
import com.elbebex.driver.requestmodel.GetAmountRequest
import com.elbebex.driver.requestmodel.GetInvoiceRequest
import com.elbebex.driver.requestmodel.LeftStoreRequest
import com.elbebex.driver.requestmodel.LoginRequest
import com.elbebex.driver.requestmodel.NewPasswordRequest
import com.elbebex.driver.requestmodel.OTPRequest
import com.elbebex.driver.requestmodel.OrderDeliveredRequest
import com.elbebex.driver.requestmodel.ReachedToClientRequest
import com.elbebex.driver.requestmodel.RequestDetailRequest
import com.elbebex.driver.requestmodel.SetActualCostRequest
import com.elbebex.driver.requestmodel.SignUpRequest
import com.elbebex.driver.requestmodel.SubmitBidRequest
import com.elbebex.driver.requestmodel.UpdateDriverLocationRequest
import com.elbebex.driver.requestmodel.VerifyOTPRequest
import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.elbebex.driver.responsemodel.ActiveOrderListResponse
import com.elbebex.driver.responsemodel.Balance
import com.elbebex.driver.responsemodel.BonusPlan
import com.elbebex.driver.responsemodel.ClientReqListResponse
import com.elbebex.driver.responsemodel.EditProfileResponse
import com.elbebex.driver.responsemodel.GetAmountResponse
import com.elbebex.driver.responsemodel.InvoiceResponse
import com.elbebex.driver.responsemodel.LoginResponse
import com.elbebex.driver.responsemodel.OTPResponse
import com.elbebex.driver.responsemodel.OnlineOfflineStatusResponse
import com.elbebex.driver.responsemodel.PreviousOrderListResponse
import com.elbebex.driver.responsemodel.ReferrelPlanResponse
import com.elbebex.driver.responsemodel.RequestDetailResponse
import com.elbebex.driver.responsemodel.ShopLocationModel
import com.elbebex.driver.responsemodel.SignUpResponse
import com.elbebex.driver.responsemodel.StatusChangeResponse
import com.elbebex.driver.responsemodel.SubmitBidResponse
import com.elbebex.driver.responsemodel.UserDetailResponse
import com.elbebex.driver.responsemodel.UserResponse
import com.elbebex.driver.utils.EncryptionUtils
import com.elbebex.driver.utils.Utility
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * The only field is the Context, which supplies both the service (apiRequest().api) and the shared
 * Gson instance (gson()). Every method returns Unit at once and reports later through the
 * callbacks. If apiRequest().api is null, the !! throws NullPointerException on the caller's
 * thread before any request starts, and neither handler runs.
 */
class RestApiImpl(val context: Context) : ApiRepository {
    /**
     * Puts the driver online. The JSONObject is sent as its toString() text through encrypt_data,
     * and the decrypted reply is parsed as a MainResponse with an untyped payload.
     */
    override fun doOnline(
        request: JSONObject,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        // subscribeOn(Schedulers.newThread()) gives each call its own new thread for the network
        // work. observeOn(AndroidSchedulers.mainThread()) moves both lambdas back to the Android
        // main thread, so the handlers may touch the UI. observeOn has to come before subscribe
        // for that hop to apply to the callbacks.
        context.apiRequest().api!!.goOnline(EncryptionUtils.encrypt_data(request.toString())).subscribeOn(Schedulers.newThread()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            {
                // The anonymous TypeToken subclass keeps the full generic type at runtime for
                // Gson. With MainResponse<*> the payload has no concrete class, so Gson fills it
                // with its default maps, lists and primitives instead of a model object.
                val type = object : TypeToken<MainResponse<*>>() {}.type
                val response = context.gson()
                    .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                // The parsed envelope goes to successHandler whatever status it carries. Any check
                // of the server's own result fields is left to the caller; only transport or
                // stream errors reach failHandler.
                successHandler(response)
            }, { failHandler(it) })
    }

    /**
     * Mirror of doOnline against the goOffline endpoint, with the same JSONObject-to-text request
     * and untyped MainResponse reply.
     */
    override fun doOffline(
        request: JSONObject,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        // The same schedulers are used: the request runs on a new thread and the handlers run on
        // the main thread.
        context.apiRequest().api!!.goOffline(EncryptionUtils.encrypt_data(request.toString())).subscribeOn(
            Schedulers.newThread()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            {
                val type = object : TypeToken<MainResponse<*>>() {}.type
                val response = context.gson()
                    .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                successHandler(response)
            }, { failHandler(it) })
    }

    /**
     * Uses the second wire form. The Gson JSON of the request is wrapped by Utility.getRequest,
     * and the reply arrives already typed as GetAmountResponse from Retrofit's converter. It is
     * passed to successHandler without any decrypt or Gson step here.
     */
    override fun getAmount(
        request: GetAmountRequest,
        successHandler: (GetAmountResponse) -> Unit,
        failHandler: (Throwable) -> Unit
    ) {
        // This builds the argument before the service call. The Gson serialization happens
        // synchronously on the caller's thread; only the network call itself moves to the new
        // thread.
        context.apiRequest().api!!.callGetPayableAmount(
            Utility.getRequest(context.gson().toJson(request))
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { successHandler(it) },
                { failHandler(it) }
            )
    }

    /**
     * Sends a bid. The Gson JSON of SubmitBidRequest goes through encrypt_data, and the reply's
     * message is decrypted and parsed with SubmitBidResponse as the concrete payload type.
     */
    override fun submitBid(
        request: SubmitBidRequest,
        successHandler: (MainResponse<SubmitBidResponse>) -> Unit,
        failHandler: (Throwable) -> Unit
    ) {
        context.apiRequest().api!!.callSubmitBid(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Because the TypeToken names SubmitBidResponse, Gson builds that class for
                    // the payload instead of generic maps, so callers can read typed fields.
                    val type = object : TypeToken<MainResponse<SubmitBidResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<SubmitBidResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Asks the server for the driver's current availability. It takes a JSONObject like doOnline,
     * but the reply is parsed with OnlineOfflineStatusResponse as its payload.
     */
    override fun checkOnlineOfflineStatus(
        request: JSONObject,
        successHandler: ((MainResponse<OnlineOfflineStatusResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.checkOnlineOfflineStatus(
            EncryptionUtils.encrypt_data(request.toString())
        ).subscribeOn(Schedulers.newThread()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            {
                // The typed payload here is OnlineOfflineStatusResponse; the rest of the envelope
                // follows MainResponse.
                val type = object : TypeToken<MainResponse<OnlineOfflineStatusResponse>>() {}.type
                val response = context.gson().fromJson<MainResponse<OnlineOfflineStatusResponse>>(
                    EncryptionUtils.decrypt_data(it!!.message), type
                )
                successHandler(response)
            },
            { failHandler(it) }
        )
    }

    /**
     * Posts a chat message. The typed ChatMsgRequest is serialized by Gson and passed through
     * encrypt_data, and the reply is parsed as an untyped MainResponse.
     */
    override fun chatMsgToServer(
        request: ChatMsgRequest,
        successHandler: (MainResponse<*>) -> Unit,
        failHandler: (Throwable) -> Unit
    ) {
        context.apiRequest().api!!.chatMsgToServer(
            EncryptionUtils.encrypt_data(context.gson().toJson(request))
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Fetches referral plans. The request is the JSONObject's text, and the decrypted reply is
     * parsed into MainResponse<ReferrelPlanResponse>.
     */
    override fun getReferPlans(
        request: JSONObject,
        successHandler: ((MainResponse<ReferrelPlanResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.getReferPlans(
            EncryptionUtils.encrypt_data(request.toString())
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                val type = object : TypeToken<MainResponse<ReferrelPlanResponse>>() {}.type
                // Here the reply item is read with a safe call, so a null item passes null into
                // decrypt_data. The !! variants elsewhere fail at the property access instead.
                val response = context.gson().fromJson<MainResponse<ReferrelPlanResponse>>(
                    EncryptionUtils.decrypt_data(
                        it?.message
                    ), type
                )
                successHandler(response)
            },
            { failHandler(it) }
        )
    }

    /**
     * Fetches the bonus plan. It has the same JSONObject-in, encrypted-text-out shape, and its
     * payload is parsed as BonusPlan.
     */
    override fun getBonus(
        request: JSONObject,
        successHandler: ((MainResponse<BonusPlan>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.getBonus(
            EncryptionUtils.encrypt_data(request.toString())
        ).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<BonusPlan>>() {}.type
                    val response = context.gson().fromJson<MainResponse<BonusPlan>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)
                },
                {
                    failHandler(it)
                }
            )
    }

    /**
     * Lists locations, with the decrypted reply parsed into MainResponse<ShopLocationModel>. The
     * request is the JSONObject text passed through encrypt_data.
     */
    override fun listCardsLocations(
        request: JSONObject,
        successHandler: ((MainResponse<ShopLocationModel>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.listCardsLocations(
            EncryptionUtils.encrypt_data(request.toString())
        ).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<ShopLocationModel>>() {}.type
                    val response = context.gson().fromJson<MainResponse<ShopLocationModel>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Fetches the balance. It uses the safe-call read of message, like getReferPlans, and parses
     * the payload as Balance.
     */
    override fun getBalance(
        request: JSONObject,
        successHandler: ((MainResponse<Balance>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.getBalance(
            EncryptionUtils.encrypt_data(request.toString())
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<Balance>>() {}.type
                    // The decrypted text is parsed straight into the typed envelope; no status
                    // check happens before successHandler.
                    val response =
                        context.gson()
                            .fromJson<MainResponse<Balance>>(
                                EncryptionUtils.decrypt_data(
                                    it?.message
                                ), type
                            )
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Sends a card charge request as JSONObject text through encrypt_data. The reply is an untyped
     * MainResponse, so any charge result the server reports sits in generic Gson maps inside the
     * payload.
     */
    override fun chargeCard(
        request: JSONObject,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.chargeCard(
            EncryptionUtils.encrypt_data(request.toString())
        ).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Changes the password through the Utility.getRequest form. The converter's
     * BaseResponse<String> goes straight to successHandler, with no decryption step.
     */
    override fun changePassword(
        request: NewPasswordRequest,
        successHandler: ((BaseResponse<String>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        // The request's Gson JSON is wrapped by Utility.getRequest before the call, on the
        // caller's thread.
        context.apiRequest().api!!.callChangePassword(Utility.getRequest(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    successHandler(it)
                },
                { failHandler(it) }
            )
    }

    /**
     * Signs up through a multipart form. There are four text parts plus up to two optional image
     * files, and the reply comes back already typed as SignUpResponse from the converter.
     */
    override fun register(
        request: SignUpRequest,
        successHandler: ((SignUpResponse) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        // The part stays null when there is no profile picture. Retrofit leaves out a @Part
        // argument whose value is null, so the form is then sent without that field.
        var part: MultipartBody.Part? = null
        // isNullOrEmpty treats null and "" alike. For example, profile_pic = "" gives noProfilePic
        // = true, so no file part is built.
        val noProfilePic = if (request.profile_pic.isNullOrEmpty()) true else false
        if (!noProfilePic) {
            // The path is used as given, with no existence check here. asRequestBody reads the
            // file only when the request body is written, so a bad path surfaces then rather than
            // in this method.
            val file = File(request.profile_pic!!)
            // The media type is always image/jpg, whatever format the file at the path really has.
            val requestFile = file.asRequestBody("image/jpg".toMediaTypeOrNull())
            // The form field is named profile_picture and the file name is the path's last
            // segment. For example, /sdcard/pics/me.png is sent as me.png.
            part = MultipartBody.Part.createFormData("profile_picture", file.name, requestFile)
        }

        // The identity document follows the same optional rule as the profile picture, an empty or
        // null path meaning no part, but it goes under the form field id_card.
        var part2: MultipartBody.Part? = null
        val noDocumentPic = if (request.document_pic.isNullOrEmpty()) true else false
        if (!noDocumentPic) {
            val file = File(request.document_pic!!)
            val requestFile = file.asRequestBody("image/jpg".toMediaTypeOrNull())
            // Like part, part2 stays null when document_pic is empty, and that field is then left
            // out of the form.
            part2 = MultipartBody.Part.createFormData("id_card", file.name, requestFile)
        }


        // name, phone, email and password are all required. If any is null, !! throws
        // NullPointerException here on the caller's thread before the request is sent, and
        // failHandler is not called.
        val name = request.name!!.toRequestBody("text/plain".toMediaTypeOrNull())
        val phone = request.phone!!.toRequestBody("text/plain".toMediaTypeOrNull())
        val email = request.email!!.toRequestBody("text/plain".toMediaTypeOrNull())
        val password = request.password!!.toRequestBody("text/plain".toMediaTypeOrNull())

        // firstOrError turns the stream into a Single of its first item. If the source completes
        // without emitting, failHandler receives a NoSuchElementException instead of the success
        // callback running.
        context.apiRequest().api!!.callSignUp(name, phone, email, password, part, part2)
            .subscribeOn(Schedulers.newThread())
            .firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    successHandler(it)
                },
                { failHandler(it) }
            )

    }

    /**
     * Fetches an invoice. The Gson JSON of GetInvoiceRequest goes through encrypt_data, and the
     * decrypted reply is parsed into MainResponse<InvoiceResponse>.
     */
    override fun getInvoice(
        request: GetInvoiceRequest,
        successHandler: ((MainResponse<InvoiceResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.getInvoice(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<InvoiceResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<InvoiceResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)

                },
                { failHandler(it) }
            )
    }

    /**
     * Edits an invoice. It uses the same encrypted path as getInvoice but parses an untyped
     * MainResponse, since only the envelope is typed.
     */
    override fun editInvoice(
        request: EditInvoiceRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.editInvoice(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Lists previous orders. ClientsReqListRequest is shared with bidSubmitedRequest,
     * clientRequest and activeRequest; each of these calls a different endpoint and parses a
     * different reply type. This one parses MainResponse<PreviousOrderListResponse>.
     */
    override fun previousRequest(
        request: ClientsReqListRequest,
        successHandler: ((MainResponse<PreviousOrderListResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.callGetPreviousRequest(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<PreviousOrderListResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<PreviousOrderListResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )

                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * This is the only one of the four ClientsReqListRequest methods that uses Utility.getRequest.
     * It passes page as its own service argument beside the request body and hands the converter's
     * ClientReqListResponse straight through.
     */
    override fun bidSubmitedRequest(
        request: ClientsReqListRequest,
        successHandler: ((ClientReqListResponse) -> Unit),
        failHandler: ((Throwable) -> Unit), page: Int
    ) {
        // page is forwarded unchanged; this method does no paging arithmetic or bounds check of
        // its own.
        context.apiRequest().api!!.callGetSubmitedBidRequest(
            Utility.getRequest(context.gson().toJson(request)),
            page
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { successHandler(it) },
                { failHandler(it) }
            )
    }

    /**
     * Lists client requests through the encrypted path. The reply is parsed into
     * MainResponse<ClientReqListResponse>, the same payload type that bidSubmitedRequest receives
     * without an envelope.
     */
    override fun clientRequest(
        request: ClientsReqListRequest,
        successHandler: ((MainResponse<ClientReqListResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.callGetClientRequest(EncryptionUtils.encrypt_data(context.gson().toJson(request))).subscribeOn(
            Schedulers.newThread()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            {
                val type = object : TypeToken<MainResponse<ClientReqListResponse>>() {}.type
                val response = context.gson().fromJson<MainResponse<ClientReqListResponse>>(
                    EncryptionUtils.decrypt_data(it!!.message), type
                )

                successHandler(response)
            },
            { failHandler(it) }
        )
    }

    /**
     * Fetches one request's details. The Gson JSON of RequestDetailRequest is encrypted and sent,
     * and the reply is parsed into MainResponse<RequestDetailResponse>.
     */
    override fun requestDetail(
        request: RequestDetailRequest,
        successHandler: ((MainResponse<RequestDetailResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .callGetClientRequestDetail(
                EncryptionUtils.encrypt_data(
                    context.gson()
                        .toJson(request)
                )
            )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<RequestDetailResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<RequestDetailResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Lists active orders, with the reply parsed into MainResponse<ActiveOrderListResponse>. The
     * request body is the same ClientsReqListRequest JSON used by the other list calls.
     */
    override fun activeRequest(
        request: ClientsReqListRequest,
        successHandler: ((MainResponse<ActiveOrderListResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .callGetActiveRequest(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<ActiveOrderListResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<ActiveOrderListResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Fetches the active bid. The ActiveBidRequest goes through encrypt_data, and the decrypted
     * reply is parsed with ActiveBidResponse as the payload.
     */
    override fun activeBid(
        request: ActiveBidRequest,
        successHandler: ((MainResponse<ActiveBidResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.getActiveBid(EncryptionUtils.encrypt_data(context.gson().toJson(request))).subscribeOn(
            Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                val type = object : TypeToken<MainResponse<ActiveBidResponse>>() {}.type
                val response = context.gson().fromJson<MainResponse<ActiveBidResponse>>(
                    EncryptionUtils.decrypt_data(it!!.message), type
                )
                successHandler(response)
            },
            { failHandler(it) }
        )
    }

    /**
     * Resends the OTP using the Utility.getRequest form and a converter-typed OTPResponse. sendOtp
     * takes the same OTPRequest type but uses the encrypted path and an untyped MainResponse.
     */
    override fun resendOtpForgotPwd(
        request: OTPRequest,
        successHandler: ((OTPResponse) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.callResend(
            Utility.getRequest(context.gson().toJson(request))
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { successHandler(it) },
                { failHandler(it) }
            )
    }


    /**
     * Logs out with no request body from this side. The converter's BaseResponse<String> goes
     * straight to successHandler.
     */
    override fun logout(
        successHandler: ((BaseResponse<String>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.logout()
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ successHandler(it) }, { failHandler(it) })
    }

    /**
     * Fetches the profile without arguments. The reply is already typed as UserDetailResponse by
     * the converter, so nothing is decrypted here.
     */
    override fun getProfile(
        successHandler: ((UserDetailResponse) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.callGetProfile()
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { successHandler(it) },
                { failHandler(it) }
            )
    }

    /**
     * Sends an OTP. The OTPRequest's Gson JSON is encrypted, and the reply's message is read with
     * a safe call, decrypted and parsed as an untyped MainResponse.
     */
    override fun sendOtp(
        request: OTPRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.sendOtp(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response =
                        context.gson()
                            .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it?.message), type)
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * The annotation silences the lint CheckResult warning about the Disposable returned by
     * subscribe not being used. The other methods drop that Disposable the same way without the
     * annotation.
     */
    @SuppressLint("CheckResult")
    override fun login(
        request: LoginRequest,
        successHandler: ((MainResponse<LoginResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .callLogin(EncryptionUtils.encrypt_data(context.gson().toJson(request))).subscribeOn(
            Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<LoginResponse>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<LoginResponse>>(EncryptionUtils.decrypt_data(it?.message), type)
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Verifies an OTP. Unlike the other encrypted endpoints, it reads output_code before choosing
     * a handler, so a server-side rejection reaches failHandler rather than successHandler.
     */
    override fun verifyOtp(
        request: VerifyOTPRequest,
        successHandler: ((MainResponse<UserResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.verifyOtp(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    // The reply is decrypted once, and the same text is used for both the
                    // JSONObject status check and the Gson parse.
                    val decrypted = EncryptionUtils.decrypt_data(it?.message)
                    // If the decrypted text is not JSON, or output_code is missing or not a
                    // number, a JSONException is thrown inside this callback before either branch
                    // runs. For example, {"output_code":0,"displayMessage":"Invalid"} leads to
                    // failHandler with the message Invalid.
                    val json = JSONObject(
                        decrypted
                    )
                    // Any other output_code is reported through the fail handler with the server's message
                    if (json.getInt("output_code") == 1) {
                        // This branch is reached only when output_code equals 1, and it parses the
                        // full reply with UserResponse as the payload.
                        val type = object : TypeToken<MainResponse<UserResponse>>() {}.type

                        val response = context.gson()
                            .fromJson<MainResponse<UserResponse>>(decrypted, type)
                        successHandler(response)
                    } else {
                        failHandler(Throwable(json.getString("displayMessage")))
                    }

                }, { failHandler(it) }
            )
    }

    /**
     * Resets the password from a JSONObject. It uses the same CheckResult suppression as login,
     * and the decrypted reply is parsed as an untyped MainResponse.
     */
    @SuppressLint("CheckResult")
    override fun resetPassword(
        request: JSONObject,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.resetPassword(EncryptionUtils.encrypt_data(request.toString())).subscribeOn(
            Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response =
                        context.gson()
                            .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it?.message), type)
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Updates the profile with one optional image. It picks one of two service methods depending
     * on whether an image part was built, and the reply is typed by the converter as
     * EditProfileResponse.
     */
    override fun updateProfile(
        request: EditProfileRequest,
        successHandler: ((EditProfileResponse) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        var part: MultipartBody.Part? = null
        // This follows register's rule: a null or empty profile_pic means no image part.
        val noProfilePic = request.profile_pic.isNullOrEmpty()
        if (!noProfilePic) {
            val file = File(request.profile_pic!!)
            val requestFile = file.asRequestBody("image/jpg".toMediaTypeOrNull())
            part = MultipartBody.Part.createFormData("profile_picture", file.name, requestFile)
        }

        val name = request.name!!.toRequestBody("text/plain".toMediaTypeOrNull())
        val email = request.email!!.toRequestBody("text/plain".toMediaTypeOrNull())
        // companyId is sent as its toString() text. For example, a value of 12 becomes the text
        // part 12.
        val company_id = request.companyId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        // With no image, the call goes to the endpoint that has no file parameter at all, rather
        // than sending a null part to the image endpoint.
        if (part == null) {
            context.apiRequest().api!!.callUpdateProfileWithoutImage(company_id,name, email)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { successHandler(it) },
                    { failHandler(it) }
                )
        } else {
            // Reached only when part was built, so the image endpoint always receives a non-null
            // file part.
            context.apiRequest().api!!.callUpdateProfileWithImage(company_id,name, email, part)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { successHandler(it) },
                    { failHandler(it) }
                )
        }

    }

    /**
     * Reports the driver's location. The Gson JSON of UpdateDriverLocationRequest is encrypted,
     * and the reply is parsed as an untyped MainResponse.
     */
    override fun updateDriverLocation(
        request: UpdateDriverLocationRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .driverLocation(
                EncryptionUtils.encrypt_data(context.gson().toJson(request))
            )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val type = object : TypeToken<MainResponse<*>>() {}.type
                val response = context.gson()
                    .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                successHandler(response)
            },
                { failHandler(it) }
            )
    }

    /**
     * Fetches payment history from explicit user, language, token and page arguments. It uses a
     * plain Retrofit Call instead of Rx and hands the raw body text to successHandler, with no
     * decrypting or parsing here.
     */
    override fun paymentHistory(
        userId: Long,
        language: String,
        token: String,
        page: Int,
        successHandler: ((String) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        // enqueue runs the call asynchronously with Retrofit's own callback delivery. The Rx
        // schedulers used by the other methods do not apply here.
        context.apiRequest().api!!.paymentHistory(userId, language, token, page).enqueue(
            object : Callback<ResponseBody> {
                // onFailure covers failures where no HTTP response was obtained, such as network
                // errors.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    failHandler(t)
                }

                // body()?.string() reads the whole body into memory as text. A null body becomes
                // an empty string through orEmpty instead of a null argument.
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Retrofit calls onResponse for every HTTP status, not just 2xx. An error
                    // status goes to failHandler as an HttpException, like a transport failure.
                    if (response.isSuccessful) successHandler(response.body()?.string().orEmpty())
                    else failHandler(HttpException(response))
                }
            }
        )
    }

    override fun checkVersion(
        request: CheckversionRequest,
        successHandler: ((String) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        // The reply's message is decrypted, and the decrypted text is passed to successHandler.
        context.apiRequest().api!!.checkVersion(
            EncryptionUtils.encrypt_data(context.gson().toJson(request))
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(CheckVersionResponseConsumer<String>(successHandler), { failHandler(it) })
    }

    /**
     * Edits a bid. The EditBidRequest's Gson JSON is encrypted, and the decrypted reply is parsed
     * as an untyped MainResponse.
     */
    override fun editBid(
        request: EditBidRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.editBid(
            EncryptionUtils.encrypt_data(context.gson().toJson(request))
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)

                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Cancels a bid through the same encrypted path, with the reply parsed as an untyped
     * MainResponse.
     */
    override fun cancelBid(
        request: CancelBidRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .cancelBid(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Accepts an order cancellation. acceptCancel and rejectCancel take the same
     * CancelOrderRequest and differ only in the endpoint they call.
     */
    override fun acceptCancel(
        request: CancelOrderRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .acceptCancel(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Rejects an order cancellation with the same request type and the same untyped MainResponse
     * parsing as acceptCancel.
     */
    override fun rejectCancel(
        request: CancelOrderRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .rejectCancel(EncryptionUtils.encrypt_data(context.gson().toJson(request)))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Marks arrival at the store. arrivedToStore, leftStore, reachedToClient, orderDelivered and
     * setActualCost all parse their reply with StatusChangeResponse as the payload.
     */
    override fun arrivedToStore(
        request: ArrivedToStoreRequest,
        successHandler: ((MainResponse<StatusChangeResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.arrivedToStore(
            EncryptionUtils.encrypt_data(context.gson().toJson(request))
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {

                    // The payload type is StatusChangeResponse, the same model that the other
                    // delivery-step calls parse.
                    val type = object : TypeToken<MainResponse<StatusChangeResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<StatusChangeResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Marks leaving the store. The LeftStoreRequest's Gson JSON is encrypted, and the reply is
     * parsed into MainResponse<StatusChangeResponse>.
     */
    override fun leftStore(
        request: LeftStoreRequest,
        successHandler: ((MainResponse<StatusChangeResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.leftStore(
            EncryptionUtils.encrypt_data(context.gson().toJson(request))
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<StatusChangeResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<StatusChangeResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)
                }, { failHandler(it) }
            )
    }

    /**
     * Marks arrival at the client. It follows the same encrypted path and StatusChangeResponse
     * parsing as the other delivery steps.
     */
    override fun reachedToClient(
        request: ReachedToClientRequest,
        successHandler: ((MainResponse<StatusChangeResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.reachedToClient(
            EncryptionUtils.encrypt_data(context.gson().toJson(request))
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<StatusChangeResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<StatusChangeResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Reports an unresponsive customer. The request is encrypted, and the reply is parsed as an
     * untyped MainResponse rather than as a StatusChangeResponse.
     */
    override fun customerNotRespond(
        request: CustomerNotRespondRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.customerNotRespond(
            EncryptionUtils.encrypt_data(context.gson().toJson(request))
        ).subscribeOn(Schedulers.newThread()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            {
                val type = object : TypeToken<MainResponse<*>>() {}.type
                val response = context.gson()
                    .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                successHandler(response)

            },
            { failHandler(it) }
        )
    }

    /**
     * Reports cash as collected, parsing the reply as an untyped MainResponse. The
     * CashCollectedRequest's Gson JSON is what gets encrypted.
     */
    override fun cashCollected(
        request: CashCollectedRequest,
        successHandler: ((MainResponse<*>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!.cashCollected(
            EncryptionUtils.encrypt_data(context.gson().toJson(request))
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val type = object : TypeToken<MainResponse<*>>() {}.type
                    val response = context.gson()
                        .fromJson<MainResponse<*>>(EncryptionUtils.decrypt_data(it!!.message), type)
                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Marks the order delivered, with the reply parsed into MainResponse<StatusChangeResponse>
     * like the other delivery steps.
     */
    override fun orderDelivered(
        request: OrderDeliveredRequest,
        successHandler: ((MainResponse<StatusChangeResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .orderDelivered(EncryptionUtils.encrypt_data(context.gson().toJson(request))).subscribeOn(
            Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    val type = object : TypeToken<MainResponse<StatusChangeResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<StatusChangeResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )

                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

    /**
     * Sends the actual cost. The SetActualCostRequest's Gson JSON is encrypted, and the reply is
     * parsed with StatusChangeResponse as its payload.
     */
    override fun setActualCost(
        request: SetActualCostRequest,
        successHandler: ((MainResponse<StatusChangeResponse>) -> Unit),
        failHandler: ((Throwable) -> Unit)
    ) {
        context.apiRequest().api!!
            .setActualCost(EncryptionUtils.encrypt_data(context.gson().toJson(request))).subscribeOn(
            Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    val type = object : TypeToken<MainResponse<StatusChangeResponse>>() {}.type
                    val response = context.gson().fromJson<MainResponse<StatusChangeResponse>>(
                        EncryptionUtils.decrypt_data(it!!.message), type
                    )

                    successHandler(response)
                },
                { failHandler(it) }
            )
    }

}
