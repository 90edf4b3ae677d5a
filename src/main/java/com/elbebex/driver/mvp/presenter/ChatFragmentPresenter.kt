/*
 * Declares the chat screen's contract: the presenter runs the steps of an active bid, such as
 * arriving at and leaving the store, reaching the client, collecting cash and delivering, plus
 * cancel replies, invoices and messages.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.base.BasePresenter
import com.elbebex.driver.base.BaseView
import com.elbebex.driver.mvp.model.ChatFragmentModel

interface ChatFragmentPresenter:BasePresenter{
    fun getActiveBid()
    fun cashCollected()
    fun reachedToClient()
    fun arrivedToStore()
    fun acceptCancel()
    fun rejectCancel()
    fun orderDelivered()
    fun sendMsgToServer()
    fun leftStore()
    fun getInvoice()
    fun editInvoice()
    fun setActualCost()
    fun customerNotRespond()
    /**
     * Each request is answered through the matching callbacks here; a few steps, such as
     * acceptCancel, rejectCancel and cashCollected, have only a success callback in this
     * interface.
     */
    interface View:BaseView {
        fun doRetriveModel(): ChatFragmentModel
        fun activeBidSucess()
        fun reachedToClientSuccess()
        fun reachedToClientError(message: String?)
        fun acceptCancelSuccess()
        fun rejectCancelSuccess()
        fun arrivedToStoreSuccess()
        fun arrivedToStoreError(message: String?)
        fun orderDeliveredSuccess()
        fun orderDeliveredError(message: String?)
        fun leftStoreSuccess()
        fun leftStoreError(message: String?)
        fun getInvoiceSuccess()
        fun getInvoiceError(message: String?)
        fun editInvoiceSuccess()
        fun editInvoiceError(message: String?)
        fun setActualCostSuccess()
        fun setActualCostError(message: String?)
        fun customerNotRespondSuccess()
        fun cashCollectSuccess()
    }

}
