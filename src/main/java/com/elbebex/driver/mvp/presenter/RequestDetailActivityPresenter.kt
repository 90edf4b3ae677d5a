/*
 * Contract for the request-detail screen: getRequestDetail loads data, and the presenter answers
 * through requestDetailSuccess or requestDetailError, reading state via doRetriveModel.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.base.BasePresenter
import com.elbebex.driver.base.BaseView
import com.elbebex.driver.mvp.model.RequestDetailActivityModel

interface RequestDetailActivityPresenter : BasePresenter
{
    interface View : BaseView
    {
        fun requestDetailSuccess()
        fun requestDetailError(message: String?)
        fun doRetriveModel(): RequestDetailActivityModel
    }
    
    fun getRequestDetail()
}
