/*
 * Defines the login screen contract: the presenter starts login and OTP sending, and its View
 * supplies the model and receives signup and success callbacks.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.base.BasePresenter
import com.elbebex.driver.base.BaseView
import com.elbebex.driver.mvp.model.LoginFragmentModel

interface LoginFragmentPresenter: BasePresenter {



    interface View: BaseView{
        fun redirectToSignup()
        fun loginSucess()
        fun doRetriveModel(): LoginFragmentModel

    }
    fun doLogin()
    fun sendOTP()


}
