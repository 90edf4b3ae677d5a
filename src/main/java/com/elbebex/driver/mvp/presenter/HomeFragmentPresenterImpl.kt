/*
 * Runs the network requests behind a driver's home screen. Each request method first checks
 * connectivity; if there is none, it shows a snackbar on the activity's content view and returns
 * without calling the repository. Otherwise it passes a request to the repository with a success
 * and a failure callback. The request is either a JSON object holding the stored driver_id or a
 * request object taken from the view's model. Returned data is written into the view's
 * homeFragmentDomain() model before the view is notified, so view callbacks read their data from
 * that model. An outputCode of 1 means success; any other value sends the server message to an
 * error method on the view.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import org.json.JSONObject

class HomeFragmentPresenterImpl(var view: HomeFragmentPresenter.View) : HomeFragmentPresenter {

    /**
     * Built once at construction from view.viewActivity, so the view must already have an activity
     * when this presenter is created.
     */
    var repository: ApiRepository = RestApiImpl(view.viewActivity!!)

    override fun registerBus() {

    }

    override fun unRegisterBus() {

    }

    override fun onError(message: String) {

    }

    override fun checkOnlineOffline() {
        if (!ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById<android.view.View>(android.R.id.content),view.viewActivity)
            return
        }

        val json = JSONObject()
        // The driver_id is read as an int from preferences, so it must have been saved there
        // earlier, for example at login.
        json.put("driver_id", Utils.getPreferencesInt(view.viewActivity!!, "driver_id"))
        repository.checkOnlineOfflineStatus(json, {

            // The body is stored whenever present, even when outputCode is not 1, so any returned
            // body replaces the cached status.
            it?.body?.let { view.doRetriveModel().homeFragmentDomain().onlineOfflineStatusResponse = it }
            if (it!!.outputCode == 1) {

                view.checkOnlineOfflineSuccess()
            } else {
                view.showError(it.message)

            }
        }, {
            // Only a failure that carries a message is shown; a failure with a null message
            // produces no feedback.
            it!!.message?.let { message ->
                view.showError(message)
            }
        })

    }


    override fun getActiveBid() {
        if (!ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById<android.view.View>(android.R.id.content),view.viewActivity)
            return
        }
        // Sends whatever activeBidRequest the view has already placed in its model, so the view
        // must fill it before calling.
        val request = view.doRetriveModel().activeBidRequest
        view.showProgress()
        repository.activeBid(request,
                {
                    // Progress is hidden first in both callbacks, so the indicator is cleared
                    // whatever the outcome.
                    view.hideProgress()
                    it?.let {
                        it.body?.let { view.doRetriveModel().homeFragmentDomain().activeBidResponse = it }
                        if (it.outputCode == 1) {

                            view.activeBidSucess()
                        } else {
                            view.showError(it.message)

                        }
                    }

                }, {

            view.hideProgress()

            it!!.message?.let { message ->
                view.showError(message)
            }
        })

    }

    override fun getBonus() {
        if (!ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById<android.view.View>(android.R.id.content),view.viewActivity)
            return
        }
        val json = JSONObject()
        json.put("driver_id", Utils.getPreferencesInt(view.viewActivity!!, "driver_id"))
        repository.getBonus(json,
                {
                    // Results are dropped once the activity is gone. Unlike the other calls, the
                    // bonus body is cached only when outputCode is 1.
                    if (view.viewActivity != null) {
                        it?.let {
                            if(it.outputCode == 1){
                                it.body?.let { bonus ->
                                    view.doRetriveModel().homeFragmentDomain().bonusPlan = bonus
                                }
                                view.bonusSuccess()
                            }else{
                                view.showError(it.message)
                            }
                        }
                    }

                }, {

            it!!.message?.let { message ->
                view.showError(message)
            }
        })

    }

    override fun getClientRequest() {
        if (!ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById<android.view.View>(android.R.id.content),view.viewActivity)
            return
        }
        val request = view.doRetriveModel().clientRequest
        view.showProgress()
        repository.clientRequest(request, {
            view.hideProgress()
            it?.body?.let { view.doRetriveModel().homeFragmentDomain().clientReqListResponse = it }
            if (it!!.outputCode == 1) {

                view.clientRequestSucess()
            } else {
                // A failed client request is reported through clientRequestError rather than
                // showError, so the view handles it on its own path.
                view.clientRequestError(it.message)

            }
        }, {

            view.hideProgress()
            it!!.message?.let { message ->
                view.showError(message)
            }
        })

    }

    override fun goOffline() {
        if (!ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById<android.view.View>(android.R.id.content),view.viewActivity)
            return
        }
        val json = JSONObject()
        json.put("driver_id", Utils.getPreferencesInt(view.viewActivity!!, "driver_id"))
        // The application-wide loader is shown here and hidden in both callbacks, but only while
        // the activity still exists.
        ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
        repository.doOffline(json,
                { response ->
                    view.viewActivity?.let {
                        ElbeBexApplication.getInstance().loader.hide(it)
                        response?.let {
                            if (it.outputCode == 1) {
                                // Updates the cached status in place instead of fetching it again,
                                // so later reads of online give 0.
                                view.doRetriveModel().homeFragmentDomain()
                                        .onlineOfflineStatusResponse.online = 0
                                view.goOfflineSuccess()
                            } else {
                                view.goOfflineError(it.message)

                            }
                        }
                    }
                }, {
            view.viewActivity?.let { ElbeBexApplication.getInstance().loader.hide(it) }
            it!!.message?.let { message ->
                view.showError(message)
            }
        })

    }

    override fun goOnline() {
        if (!ConnectivityReviever.isNetworkConnected(view.viewActivity!!)){
            UtilSnackbar.showSnakbarTypeThree(view.viewActivity?.findViewById<android.view.View>(android.R.id.content),view.viewActivity)
            return
        }
        val json = JSONObject()
        json.put("driver_id", Utils.getPreferencesInt(view.viewActivity!!, "driver_id"))
        ElbeBexApplication.getInstance().loader.show(view.viewActivity!!)
        repository.doOnline(json,
                { response ->
                    view.viewActivity?.let {
                        ElbeBexApplication.getInstance().loader.hide(it)
                        response?.let {
                            if (it.outputCode == 1) {
                                // Same in-place update as in goOffline, setting online to 1 after
                                // the server confirms.
                                view.doRetriveModel().homeFragmentDomain()
                                        .onlineOfflineStatusResponse.online = 1
                                view.goOnlineSuccess()
                            } else {
                                view.goOnlineError(it.message)

                            }
                        }
                    }


                }, {
            view.viewActivity?.let { ElbeBexApplication.getInstance().loader.hide(it) }
            it!!.message?.let { message ->
                view.showError(message)
            }
        })

    }

}
