/*
 * Fetches one request's detail for an activity. When online, it sends the model's
 * requestDetailRequest, stores any returned body in the model, and calls requestDetailSuccess or
 * requestDetailError depending on whether outputCode is 1. Offline, only a snackbar is shown; the
 * bus hooks and onError do nothing here.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar

class RequestDetailPresenterImpl(var view: RequestDetailActivityPresenter.View) :
    RequestDetailActivityPresenter {
    override fun onError(message: String) {


    }

    override fun registerBus() {
    }

    override fun unRegisterBus() {
    }

    /**
     * Built at construction, so the view's activity must be non-null then.
     */
    var repository: ApiRepository = RestApiImpl(view.viewActivity!!);

    override fun getRequestDetail() {

        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)) {
            val request = view.doRetriveModel().requestDetailRequest
            view.showProgress()
            repository.requestDetail(request, { response ->
                view.hideProgress()

                // The detail is stored even when outputCode is not 1; a reply without a body leaves
                // the model as it was.
                response?.body?.let { view.doRetriveModel().requestDetailActivityDomain.requestDetailResponse = it }

                if (response?.outputCode == 1) {

                    view.requestDetailSuccess()

                } else {

                    // Reached for any code other than 1 and for a null reply; in the latter case
                    // the message is null.
                    view.requestDetailError(response?.message)

                }

            }, { t: Throwable? ->
                view.hideProgress()


                // Failures with no message only hide the progress.
                t!!.message?.let {
                    UtilSnackbar.showError(
                        view.viewActivity?.findViewById(android.R.id.content),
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

}
