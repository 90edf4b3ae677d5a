/*
 * Declares the driver app's server operations in callback form: each method takes its input plus
 * two lambdas, onSuccess for the decoded reply and onError for a Throwable. Inputs come in three
 * shapes: typed request models, raw JSONObject bodies, or loose parameters such as
 * paymentHistory's. Replies vary too. Most are MainResponse, with either a concrete payload or a
 * star projection; a few are BaseResponse<String>, bare models, or plain String text. The
 * interface keeps no state and imposes no order between calls.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.BaseResponse
import com.elbebex.driver.base.MainResponse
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
import org.json.JSONObject

/**
 * Every method returns Unit, so a result can only reach the caller through onSuccess or onError,
 * never as a return value.
 */
interface ApiRepository {

    /**
     * The success type here is SignUpResponse itself, not wrapped in MainResponse like most
     * replies in this interface.
     */
    fun register(request: SignUpRequest,
                 onSuccess: (SignUpResponse) -> Unit,
                 onError: (Throwable) -> Unit)

    /**
     * MainResponse<*> leaves the payload type open, so the caller can read the envelope but gets
     * no typed payload.
     */
    fun sendOtp(request: OTPRequest,
                onSuccess: (MainResponse<*>) -> Unit,
                onError: (Throwable) -> Unit)

    /**
     * Unlike sendOtp, this reply carries a typed UserResponse payload.
     */
    fun verifyOtp(request: VerifyOTPRequest,
                  onSuccess: (MainResponse<UserResponse>) -> Unit,
                  onError: (Throwable) -> Unit)

    /**
     * Takes the same OTPRequest input as sendOtp, but the reply is a bare OTPResponse rather than
     * a MainResponse.
     */
    fun resendOtpForgotPwd(request: OTPRequest,
                           onSuccess: (OTPResponse) -> Unit,
                           onError: (Throwable) -> Unit)

    /**
     * This method and logout reply with BaseResponse<String>, a different envelope type from
     * MainResponse.
     */
    fun changePassword(request: NewPasswordRequest,
                       onSuccess: (BaseResponse<String>) -> Unit,
                       onError: (Throwable) -> Unit)

    /**
     * There is no request argument, so whatever identifies the session is not passed by the
     * caller.
     */
    fun logout(onSuccess: (BaseResponse<String>) -> Unit,
               onError: (Throwable) -> Unit)

    fun login(request: LoginRequest,
              onSuccess: (MainResponse<LoginResponse>) -> Unit,
              onError: (Throwable) -> Unit)

    /**
     * The reply arrives as an unparsed String, so any decoding happens inside the onSuccess
     * lambda.
     */
    fun checkVersion(request: CheckversionRequest,
                     onSuccess: (String) -> Unit,
                     onError: (Throwable) -> Unit)

    /**
     * Driver id, language, token and page are plain arguments rather than a request model. The
     * page number selects which slice of the history comes back, and the reply is again a raw
     * String.
     */
    fun paymentHistory(driverId: Long, language: String,
                       token: String, page: Int,
                       onSuccess: (String) -> Unit,
                       onError: (Throwable) -> Unit)

    /**
     * The reply is a bare EditProfileResponse, not wrapped in MainResponse.
     */
    fun updateProfile(request: EditProfileRequest,
                      onSuccess: (EditProfileResponse) -> Unit,
                      onError: (Throwable) -> Unit)

    /**
     * Like logout, this takes no input, and it replies with a bare UserDetailResponse.
     */
    fun getProfile(onSuccess: (UserDetailResponse) -> Unit,
                   onError: (Throwable) -> Unit)

    fun chatMsgToServer(chatMsgRequest: ChatMsgRequest,
                        onSuccess: (MainResponse<*>) -> Unit,
                        onError: (Throwable) -> Unit)

    /**
     * This method and rejectCancel take the same CancelOrderRequest, so only the choice of method
     * distinguishes accepting from rejecting.
     */
    fun acceptCancel(cancelOrderRequest: CancelOrderRequest,
                     onSuccess: (MainResponse<*>) -> Unit,
                     onError: (Throwable) -> Unit)

    fun rejectCancel(cancelOrderRequest: CancelOrderRequest,
                     onSuccess: (MainResponse<*>) -> Unit,
                     onError: (Throwable) -> Unit)

    fun customerNotRespond(customerNotRespondRequest: CustomerNotRespondRequest,
                           onSuccess: (MainResponse<*>) -> Unit,
                           onError: (Throwable) -> Unit)

    /**
     * Of the four bid operations, only activeBid and submitBid give typed payloads; cancelBid and
     * editBid reply with MainResponse<*>.
     */
    fun activeBid(request: ActiveBidRequest,
                  onSuccess: (MainResponse<ActiveBidResponse>) -> Unit,
                  onError: (Throwable) -> Unit)

    fun cancelBid(request: CancelBidRequest,
                  onSuccess: (MainResponse<*>) -> Unit,
                  onError: (Throwable) -> Unit)

    fun submitBid(request: SubmitBidRequest,
                  onSuccess: (MainResponse<SubmitBidResponse>) -> Unit,
                  onError: (Throwable) -> Unit)

    fun editBid(request: EditBidRequest,
                onSuccess: (MainResponse<*>) -> Unit,
                onError: (Throwable) -> Unit)

    /**
     * This method, clientRequest, bidSubmitedRequest and previousRequest all take
     * ClientsReqListRequest, so the method called, not the request type, decides which list comes
     * back.
     */
    fun activeRequest(request: ClientsReqListRequest,
                      onSuccess: (MainResponse<ActiveOrderListResponse>) -> Unit,
                      onError: (Throwable) -> Unit)

    /**
     * Shares MainResponse<StatusChangeResponse> with leftStore, arrivedToStore, orderDelivered and
     * setActualCost, so one handler type can serve every delivery status step.
     */
    fun reachedToClient(request: ReachedToClientRequest,
                        onSuccess: (MainResponse<StatusChangeResponse>) -> Unit,
                        onError: (Throwable) -> Unit)

    /**
     * The payload is left untyped, so a caller can only read the envelope of the reply.
     */
    fun updateDriverLocation(request: UpdateDriverLocationRequest,
                             onSuccess: (MainResponse<*>) -> Unit,
                             onError: (Throwable) -> Unit)

    /**
     * The reply is a bare GetAmountResponse, unlike cashCollected next to it, which uses
     * MainResponse<*>.
     */
    fun getAmount(request: GetAmountRequest,
                  onSuccess: (GetAmountResponse) -> Unit,
                  onError: (Throwable) -> Unit)

    fun cashCollected(request: CashCollectedRequest,
                      onSuccess: (MainResponse<*>) -> Unit,
                      onError: (Throwable) -> Unit)

    fun leftStore(request: LeftStoreRequest,
                  onSuccess: (MainResponse<StatusChangeResponse>) -> Unit,
                  onError: (Throwable) -> Unit)

    fun arrivedToStore(request: ArrivedToStoreRequest,
                       onSuccess: (MainResponse<StatusChangeResponse>) -> Unit,
                       onError: (Throwable) -> Unit)

    fun orderDelivered(request: OrderDeliveredRequest,
                       onSuccess: (MainResponse<StatusChangeResponse>) -> Unit,
                       onError: (Throwable) -> Unit)

    /**
     * Same input type as activeRequest, but the payload is ClientReqListResponse rather than
     * ActiveOrderListResponse.
     */
    fun clientRequest(request: ClientsReqListRequest,
                      onSuccess: (MainResponse<ClientReqListResponse>) -> Unit,
                      onError: (Throwable) -> Unit)

    fun setActualCost(request: SetActualCostRequest,
                      onSuccess: (MainResponse<StatusChangeResponse>) -> Unit,
                      onError: (Throwable) -> Unit)

    fun requestDetail(request: RequestDetailRequest,
                      onSuccess: (MainResponse<RequestDetailResponse>) -> Unit,
                      onError: (Throwable) -> Unit)

    /**
     * Page comes after onError, so the final argument is an Int and trailing-lambda syntax cannot
     * be used; the lambdas go inside the parentheses or are named. The reply is a bare
     * ClientReqListResponse, while clientRequest wraps the same type in MainResponse.
     */
    fun bidSubmitedRequest(request: ClientsReqListRequest,
                           onSuccess: (ClientReqListResponse) -> Unit,
                           onError: (Throwable) -> Unit,
                           page: Int)

    fun previousRequest(request: ClientsReqListRequest,
                        onSuccess: (MainResponse<PreviousOrderListResponse>) -> Unit,
                        onError: (Throwable) -> Unit)

    /**
     * This method and doOffline take raw JSONObject bodies, so key names and value types are not
     * checked at compile time.
     */
    fun doOnline(body: JSONObject,
                 onSuccess: (MainResponse<*>) -> Unit,
                 onError: (Throwable) -> Unit)

    fun doOffline(body: JSONObject,
                  onSuccess: (MainResponse<*>) -> Unit,
                  onError: (Throwable) -> Unit)

    /**
     * Also built from a JSONObject body, but unlike doOnline and doOffline the reply has a typed
     * OnlineOfflineStatusResponse payload.
     */
    fun checkOnlineOfflineStatus(body: JSONObject,
                                 onSuccess: (MainResponse<OnlineOfflineStatusResponse>) -> Unit,
                                 onError: (Throwable) -> Unit)

    /**
     * Reads an invoice as a typed InvoiceResponse; editInvoice below answers only with an untyped
     * envelope.
     */
    fun getInvoice(request: GetInvoiceRequest,
                   onSuccess: (MainResponse<InvoiceResponse>) -> Unit,
                   onError: (Throwable) -> Unit)

    fun editInvoice(request: EditInvoiceRequest,
                    onSuccess: (MainResponse<*>) -> Unit,
                    onError: (Throwable) -> Unit)

    /**
     * From here to the end every method takes a JSONObject body. getBalance, getReferPlans,
     * getBonus and listCardsLocations give typed payloads, while resetPassword and chargeCard do
     * not.
     */
    fun getBalance(body: JSONObject,
                   onSuccess: (MainResponse<Balance>) -> Unit,
                   onError: (Throwable) -> Unit)

    fun getReferPlans(body: JSONObject,
                      onSuccess: (MainResponse<ReferrelPlanResponse>) -> Unit,
                      onError: (Throwable) -> Unit)

    fun getBonus(body: JSONObject,
                 onSuccess: (MainResponse<BonusPlan>) -> Unit,
                 onError: (Throwable) -> Unit)

    /**
     * The payload is a ShopLocationModel, delivered the same way as the other typed replies,
     * through onSuccess.
     */
    fun listCardsLocations(body: JSONObject,
                           onSuccess: (MainResponse<ShopLocationModel>) -> Unit,
                           onError: (Throwable) -> Unit)

    fun resetPassword(body: JSONObject,
                      onSuccess: (MainResponse<*>) -> Unit,
                      onError: (Throwable) -> Unit)

    /**
     * The reply is MainResponse<*>, so onSuccess gets only the envelope and no typed payload.
     */
    fun chargeCard(body: JSONObject,
                   onSuccess: (MainResponse<*>) -> Unit,
                   onError: (Throwable) -> Unit)
}
