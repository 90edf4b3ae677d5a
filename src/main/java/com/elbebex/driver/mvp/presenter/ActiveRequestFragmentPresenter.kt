/*
 * Declares how the active-request screen and its presenter talk: the presenter fetches client
 * requests, and the view supplies the model and gets success, error and refresh callbacks.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.base.BasePresenter
import com.elbebex.driver.base.BaseView
import com.elbebex.driver.mvp.model.ActiveRequestFragmentModel

interface ActiveRequestFragmentPresenter:BasePresenter {
    fun getClientRequest()
    interface View:BaseView{
        fun doRetriveModel(): ActiveRequestFragmentModel
        fun clientRequestSucess()
        fun clientRequestError(message: String?)
        fun refreshList()
    }
}
