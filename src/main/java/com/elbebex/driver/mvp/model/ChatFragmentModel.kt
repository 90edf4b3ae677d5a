/*
 * Bundles a private domain holder with one preallocated request object for each chat-screen
 * action, from bids and store arrival through delivery, cash collection, invoices, messages and
 * cancellation. Each request object is built once with the model and exposed as a read-only
 * reference, so every reader gets the same instance for the model's lifetime.
 */
package com.elbebex.driver.mvp.model

import android.content.Context

import com.elbebex.driver.base.BaseViewModel
import com.elbebex.driver.mvp.domain.ChatFragmentDomain
import com.elbebex.driver.requestmodel.ActiveBidRequest
import com.elbebex.driver.requestmodel.ArrivedToStoreRequest
import com.elbebex.driver.requestmodel.CancelOrderRequest
import com.elbebex.driver.requestmodel.CashCollectedRequest
import com.elbebex.driver.requestmodel.ChatMsgRequest
import com.elbebex.driver.requestmodel.ClientsReqListRequest
import com.elbebex.driver.requestmodel.CustomerNotRespondRequest
import com.elbebex.driver.requestmodel.EditInvoiceRequest
import com.elbebex.driver.requestmodel.GetInvoiceRequest
import com.elbebex.driver.requestmodel.LeftStoreRequest
import com.elbebex.driver.requestmodel.OrderDeliveredRequest
import com.elbebex.driver.requestmodel.ReachedToClientRequest
import com.elbebex.driver.requestmodel.SetActualCostRequest

class ChatFragmentModel(mContext: Context) : BaseViewModel(mContext) {

    private var domain: ChatFragmentDomain = ChatFragmentDomain()

    /**
     * Hands out the domain through a function rather than a property; the private field is never
     * reassigned in this class, so each call returns the same object.
     */
    fun chatFragmentDomain(): ChatFragmentDomain {
        return domain
    }

    val clientRequest = ClientsReqListRequest()
    val activeBidRequest = ActiveBidRequest()
    val arrivedToStoreRequest = ArrivedToStoreRequest()
    val setActualCostRequest = SetActualCostRequest()
    val leftStoreRequest = LeftStoreRequest()
    val reachedToClientRequest = ReachedToClientRequest()
    val orderDeliveredRequest = OrderDeliveredRequest()
    /**
     * The only private request here, so code outside this class reaches it only through the
     * function below.
     */
    private val getInvoiceRequest = GetInvoiceRequest()

    /**
     * Returns the same invoice request instance on every call.
     */
    fun getInvoiceRequest(): GetInvoiceRequest {
        return getInvoiceRequest
    }

    val cashCollectedRequest = CashCollectedRequest()
    val chatMsgRequest = ChatMsgRequest()
    val cancelOrderRequest = CancelOrderRequest()
    val editInvoiceRequest = EditInvoiceRequest()
    val customerNotRespondRequest = CustomerNotRespondRequest()
}
