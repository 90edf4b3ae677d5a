/*
 * Loads the driver's active client requests over the API when the device is online, writes the
 * reply into the view's model and tells the view whether it succeeded; offline, it shows a
 * snackbar instead. Between registerBus and unRegisterBus it also listens on the application event
 * bus for a sticky refresh event.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.BusEvents
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import org.greenrobot.eventbus.Subscribe

class ActiveRequestFragmentPresenterImpl(var view: ActiveRequestFragmentPresenter.View) : ActiveRequestFragmentPresenter {
    /**
     * Built once, when the presenter is created, so view.viewActivity must already be non-null
     * then or the !! throws.
     */
    var repository: ApiRepository = RestApiImpl(view.viewActivity!!)
    override fun onError(message: String) {

    }

    override fun getClientRequest() {
        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)) {
            val request = view.doRetriveModel().clientRequest
            view.showProgress()
            repository.activeRequest(request, { response ->
                view.hideProgress()
                // The body is stored before outputCode is checked, so the model holds it even when
                // the server reports an error; a reply without a body leaves the model as it was.
                response?.body?.let { view.doRetriveModel().activeRequestFragmentDomain.activeOrderListResponse = it }
                // Only an outputCode of exactly 1 counts as success; a null response or any other
                // code goes to clientRequestError with a message that may be null.
                if (response?.outputCode == 1) {
                    view.clientRequestSucess()
                } else {
                    view.clientRequestError(response?.message)
                }
            }, { error ->
                view.hideProgress()
                error?.message?.let {
                    view.showError(
                            it)
                }
            })
        } else
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity!!.findViewById(android.R.id.content), view.viewActivity)
    }

    @Subscribe(sticky = true)
    fun onEvent(event: BusEvents.RefreshActiveList) {
        view.refreshList()
        // Removing the sticky event after handling it keeps a later register call from replaying
        // the same refresh.
        ElbeBexApplication.instance.eventBus.removeStickyEvent(event)
    }

    override fun registerBus() {
        ElbeBexApplication.instance.eventBus.register(this)
    }

    override fun unRegisterBus() {
        ElbeBexApplication.instance.eventBus.unregister(this)
    }


}
