/*
 * Turns chat-screen actions into repository calls and sends each reply back to the view. Every
 * action except sendMsgToServer follows the same path: check connectivity, read a prepared request
 * from view.doRetriveModel(), show a loading indicator (except getInvoice), call the repository
 * with a success lambda and a failure lambda, hide the indicator, then branch on outputCode.
 * Several methods first write the reply body into chatFragmentDomain(), so the view's callback can
 * read the fresh data from there. view.viewActivity must be non-null at construction, at each call
 * and when each callback fires, because the `!!` operators throw otherwise.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.requestmodel.ActiveBidRequest
import com.elbebex.driver.requestmodel.ArrivedToStoreRequest
import com.elbebex.driver.requestmodel.CancelOrderRequest
import com.elbebex.driver.requestmodel.CashCollectedRequest
import com.elbebex.driver.requestmodel.CustomerNotRespondRequest
import com.elbebex.driver.requestmodel.EditInvoiceRequest
import com.elbebex.driver.requestmodel.GetInvoiceRequest
import com.elbebex.driver.requestmodel.LeftStoreRequest
import com.elbebex.driver.requestmodel.OrderDeliveredRequest
import com.elbebex.driver.requestmodel.ReachedToClientRequest
import com.elbebex.driver.requestmodel.SetActualCostRequest
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar

/**
 * The view is both the source of every request object and the target of every result callback; it
 * is a var, so replacing it redirects later callbacks of requests already in flight.
 */
class ChatFragmentPresenterImpl(var view: ChatFragmentPresenter.View) : ChatFragmentPresenter {

    /**
     * Built once from the activity present at construction; a null viewActivity here throws before
     * any method can run, and later calls keep using this same repository.
     */
    var repository: ApiRepository = RestApiImpl(view.viewActivity!!)

    /**
     * Sends the shared cancelOrderRequest; success calls acceptCancelSuccess, any other reply goes
     * to the generic showError, and no reply body is stored.
     */
    override fun acceptCancel() {
        // When offline, no request is sent and the loader is never shown, so the else branch has
        // nothing to hide.
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val cancelOrderRequest: CancelOrderRequest = view.doRetriveModel().cancelOrderRequest
            // The loader is shown before the call, and both lambdas hide it as their first step,
            // so a reply or a failure never leaves it on screen.
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.acceptCancel(cancelOrderRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        // A null reply hides the loader but gives the view no callback at all, so
                        // the screen stays as it was.
                        if (mainResponse != null){
                            // Only outputCode 1 counts as success; any other value, for example 0
                            // or -1, is passed on as an error with the server's message.
                            if (mainResponse.outputCode == 1){
                                view.acceptCancelSuccess()
                            }else{
                                view.showError(mainResponse.message)
                            }
                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        // A failure whose message is null shows nothing, so the user only sees the
                        // loader disappear.
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            // The safe calls pass null to the snackbar helper when the activity is gone, instead
            // of throwing as the `!!` calls above would.
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Unlike acceptCancel, failures reported by the server go to the dedicated
     * arrivedToStoreError, while network failures still use showError.
     */
    override fun arrivedToStore() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val orderRequest: ArrivedToStoreRequest = view.doRetriveModel().arrivedToStoreRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.arrivedToStore(orderRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                           // The body is stored before outputCode is checked. The view therefore
                           // sees the latest status data in both the success and the error
                           // callback; a reply without a body leaves the previous data.
                           mainResponse.body?.let { view.doRetriveModel().chatFragmentDomain().statusChangeResponse = it }
                            if (mainResponse.outputCode == 1){
                                view.arrivedToStoreSuccess()
                            }else{
                                view.arrivedToStoreError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Same shape as acceptCancel: no body is saved, and the server's message for a non-1 code goes
     * to showError.
     */
    override fun cashCollected() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val cashCollectedRequest: CashCollectedRequest = view.doRetriveModel().cashCollectedRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.cashCollected(cashCollectedRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                            if (mainResponse.outputCode == 1){
                                view.cashCollectSuccess()
                            }else{
                                view.showError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Same shape as cashCollected, using customerNotRespondRequest and customerNotRespondSuccess.
     */
    override fun customerNotRespond() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val customerNotRespondRequest: CustomerNotRespondRequest = view.doRetriveModel().customerNotRespondRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.customerNotRespond(customerNotRespondRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                            if (mainResponse.outputCode == 1){
                                view.customerNotRespondSuccess()
                            }else{
                                view.showError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * No body is stored, so editInvoiceSuccess cannot read an updated invoice from the domain; a
     * fresh getInvoice call would be needed for that.
     */
    override fun editInvoice() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val editInvoiceRequest: EditInvoiceRequest = view.doRetriveModel().editInvoiceRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.editInvoice(editInvoiceRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                            if (mainResponse.outputCode == 1){
                                view.editInvoiceSuccess()
                            }else{
                                view.editInvoiceError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Uses the view's own showProgress and hideProgress instead of the application-wide loader, so
     * the two indicators can be shown at once if another action runs in parallel.
     */
    override fun getActiveBid() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val activeBidRequest: ActiveBidRequest = view.doRetriveModel().activeBidRequest
            view.showProgress()
            repository.activeBid(activeBidRequest,
                    { mainResponse ->
                        view.hideProgress()
                        if (mainResponse != null){
                            // activeBidResponse is replaced before the outputCode check, so both
                            // activeBidSucess and the showError path see the body of this reply
                            // when one is present.
                            mainResponse.body?.let { view.doRetriveModel().chatFragmentDomain().activeBidResponse = it }
                            if (mainResponse.outputCode == 1){
                                view.activeBidSucess()
                            }else{
                                view.showError(mainResponse.message)
                            }
                        }
                    },
                    {
                        throwable ->
                        view.hideProgress()
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * No loader or progress is shown, and the request comes from a getInvoiceRequest() call
     * instead of a property like the other methods.
     */
    override fun getInvoice() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val invoiceRequest: GetInvoiceRequest = view.doRetriveModel().getInvoiceRequest()
            repository.getInvoice(invoiceRequest,
                    { mainResponse ->
                        if (mainResponse != null){
                            // invoiceResponse is written before the branch, so getInvoiceError
                            // also runs with the body of a failed reply if the server sent one.
                            mainResponse.body?.let { view.doRetriveModel().chatFragmentDomain().invoiceResponse = it }
                            if (mainResponse.outputCode == 1){
                                view.getInvoiceSuccess()
                            }else{
                                view.getInvoiceError(mainResponse.message)
                            }

                        }
                    },
                    {
                        // There is no indicator to hide here, so the failure lambda only reports
                        // the message.
                        throwable ->
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Writes the same statusChangeResponse field as arrivedToStore, reachedToClient,
     * orderDelivered and setActualCost, so whichever of those replies arrives last decides what
     * the view reads.
     */
    override fun leftStore() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val leftStoreRequest: LeftStoreRequest = view.doRetriveModel().leftStoreRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.leftStore(leftStoreRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                            // For example, if leftStore succeeds and a later reachedToClient reply
                            // carries a body, that later body replaces this one even if its
                            // outputCode is not 1.
                            mainResponse.body?.let { view.doRetriveModel().chatFragmentDomain().statusChangeResponse = it }
                            if (mainResponse.outputCode == 1){
                                view.leftStoreSuccess()
                            }else{
                                view.leftStoreError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Follows the leftStore pattern: the body replaces statusChangeResponse, then
     * orderDeliveredSuccess or orderDeliveredError runs.
     */
    override fun orderDelivered() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val orderDeliveredRequest: OrderDeliveredRequest = view.doRetriveModel().orderDeliveredRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.orderDelivered(orderDeliveredRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                            mainResponse.body?.let { view.doRetriveModel().chatFragmentDomain().statusChangeResponse = it }
                            if (mainResponse.outputCode == 1){
                                view.orderDeliveredSuccess()
                            }else{
                                view.orderDeliveredError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Same pattern again; errors reported by the server go to reachedToClientError with the server
     * message.
     */
    override fun reachedToClient() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val reachedToClientRequest: ReachedToClientRequest = view.doRetriveModel().reachedToClientRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.reachedToClient(reachedToClientRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                            mainResponse.body?.let { view.doRetriveModel().chatFragmentDomain().statusChangeResponse = it }
                            if (mainResponse.outputCode == 1){
                                view.reachedToClientSuccess()
                            }else{
                                view.reachedToClientError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Uses the same cancelOrderRequest as acceptCancel; only the repository endpoint and the
     * success callback differ.
     */
    override fun rejectCancel() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val cancelOrderRequest: CancelOrderRequest = view.doRetriveModel().cancelOrderRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.rejectCancel(cancelOrderRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                            if (mainResponse.outputCode == 1){
                                view.rejectCancelSuccess()
                            }else{
                                view.showError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Has no connectivity check and no loader, and a successful reply triggers no view callback,
     * so the chat screen is not told that the message went through.
     */
    override fun sendMsgToServer() {
        val chatMsgRequest = view.doRetriveModel().chatMsgRequest
        repository.chatMsgToServer(chatMsgRequest,
                {mainResponse ->
                    if(mainResponse == null || mainResponse.outputCode != 1){
                        mainResponse?.message?.let { view.showError(it) }
                    }

                },
                { throwable ->
                    throwable!!.message?.let { view.showError(it) }
                })
    }

    /**
     * Besides the cost result, the reply body replaces statusChangeResponse, just like the
     * status-change methods above.
     */
    override fun setActualCost() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            val setActualCostRequest: SetActualCostRequest = view.doRetriveModel().setActualCostRequest
            ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
            repository.setActualCost(setActualCostRequest,
                    { mainResponse ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        if (mainResponse != null){
                            mainResponse.body?.let { view.doRetriveModel().chatFragmentDomain().statusChangeResponse = it }
                            if (mainResponse.outputCode == 1){
                                view.setActualCostSuccess()
                            }else{
                                view.setActualCostError(mainResponse.message)
                            }

                        }
                    },
                    {
                        throwable ->
                        ElbeBexApplication.getInstance().loader.hide(view.viewActivity!!)
                        throwable!!.message?.let { view.showError(it) }
                    })
        }else{
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById(android.R.id.content),view.viewActivity)
        }
    }

    /**
     * Empty, so calling registerBus or unRegisterBus has no effect.
     */
    override fun registerBus() {
    }

    override fun unRegisterBus() {
    }

    /**
     * The message is ignored; errors from the repository are reported through view.showError in
     * each method instead.
     */
    override fun onError(message: String) {
    }
}
