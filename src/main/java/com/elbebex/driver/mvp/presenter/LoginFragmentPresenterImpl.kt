/*
 * Drives the login screen: doLogin and sendOTP each check connectivity, read their request from
 * the view's model, show progress, and call the repository with a success callback and a failure
 * callback, both of which hide progress and route the outcome back to the view. Without a network
 * neither call sends anything, and a snackbar is shown instead. The repository is built once from
 * the view's activity, so that activity must exist when the presenter is created.
 */
package com.elbebex.driver.mvp.presenter

import android.os.Handler

import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar

class LoginFragmentPresenterImpl(var view: LoginFragmentPresenter.View) :
    LoginFragmentPresenter {
    override fun onError(message: String) {


    }

    override fun registerBus() {

    }

    override fun unRegisterBus() {

    }

    /**
     * Created during construction; the !! throws if the view has no activity at that point.
     */
    var repository: ApiRepository = RestApiImpl(view.viewActivity!!)


    override fun doLogin() {

        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)) {
            val login = view.doRetriveModel().loginRequest

            view.showProgress()

            repository.login(login, { response ->
                view?.hideProgress()
                // A null reply only hides the progress and shows the user no message.
                if (response != null) {

                    // The body is stored before outputCode is checked, so failed logins overwrite it
                    // too; a reply without a body leaves it as it was.
                    response.body?.let { view.doRetriveModel().loginFragmentDomain.loginResponse = it }

                    if (response.outputCode == 1) {
                        //login success

                        view.loginSucess()

                    } else {

                        view.showError(response.message!!)

                    }
                }

            }, { t: Throwable? ->
                view.hideProgress()
                // A throwable without a message hides the progress and shows nothing.
                t!!.message?.let { view.showError(it) }
            })
        } else {
            UtilSnackbar.showSnakbarTypeThree(
                view.viewActivity?.findViewById(android.R.id.content),
                view.viewActivity
            )
        }
    }

    override fun sendOTP() {

        if (ConnectivityReviever.isNetworkConnected(view.viewActivity!!)) {
            val otpRequest = view.doRetriveModel().getOTPRequest()

            view.showProgress()

            repository.sendOtp(otpRequest, { response ->
                view?.hideProgress()
                if (response != null) {

                    // Code 1 counts as logged in. Code -1 shows the server message and, after 1000
                    // ms, sends the user to signup. Any other code just shows the message.
                    if (response.outputCode == 1) {
                        //login success

                        view.loginSucess()

                    } else if (response.outputCode == -1) {
                        view.showError(response.message!!)

                        //go to signup
                        Handler().postDelayed({
                            view.redirectToSignup()
                        }, 1000)
                    } else {

                        view.showError(response.message!!)
                    }
                }

            }, { t: Throwable? ->
                view.hideProgress()
                t!!.message?.let { view.showError(it) }
            })
        } else {
            UtilSnackbar.showSnakbarTypeThree(
                view.viewActivity?.findViewById(android.R.id.content),
                view.viewActivity
            )
        }
    }
}
