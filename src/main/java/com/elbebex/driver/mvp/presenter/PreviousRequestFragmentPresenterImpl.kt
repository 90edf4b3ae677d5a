/*
 * Loads earlier requests into the view's model and refreshes the list when a sticky bus event
 * arrives. When online, previousOrder sends the model's clientRequest and stores any returned
 * body. It then calls the view's success or error method according to outputCode. registerBus and
 * unRegisterBus should bracket the view's lifetime, and onEvent receives the refresh event only
 * while the presenter is registered.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.BusEvents
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar

import org.greenrobot.eventbus.Subscribe

class PreviousRequestFragmentPresenterImpl(var view: PreviousRequestFragmentPresenter.View) :
    PreviousRequestFragmentPresenter {

    override fun onError(message: String) {


    }

    var repository: ApiRepository = RestApiImpl(view.viewActivity!!)

    /**
     * Because the subscription is sticky, an event posted before registration is still delivered
     * on register. Removing the event afterwards stops it from refreshing the list again at the
     * next registration.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: BusEvents.RefreshPreviousList) {
        view.refreshList()
        ElbeBexApplication.instance.eventBus.removeStickyEvent(event)
    }


    override fun previousOrder() {

        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)) {
            val request = view.doRetriveModel().clientRequest

            view.showProgress()
            repository.previousRequest(request, { response ->
                view.hideProgress()
                // The list is stored before outputCode is checked; a reply without a body leaves
                // the model as it was.
                response?.body?.let { view.doRetriveModel().previousRequestFragmentDomain().previousOrderListResponse = it }

                // A null reply also lands in the else branch and passes a null message to
                // previousOrderError.
                if (response?.outputCode == 1) {

                    view.previousOrderSucess()

                } else {

                    view.previousOrderError(response?.message)

                }

            }, { t: Throwable? ->
                view.hideProgress()

                // Network failures go straight to a snackbar instead of passing through the view.
                t!!.message?.let {
                    UtilSnackbar.showError(
                        view.viewActivity!!.findViewById(android.R.id.content),
                        it
                    )
                }
            })
        } else {
            UtilSnackbar.showSnakbarTypeThree(
                view.viewActivity?.findViewById(android.R.id.content),
                view.viewActivity
            )
        }
    }

    override fun registerBus() {
        ElbeBexApplication.instance.eventBus.register(this)
    }

    override fun unRegisterBus() {
        ElbeBexApplication.instance.eventBus.unregister(this)
    }
}
