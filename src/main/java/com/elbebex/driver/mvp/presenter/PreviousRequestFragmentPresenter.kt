/*
 * Contract for the previous-requests screen: previousOrder loads data, and the result comes back
 * through previousOrderSucess or previousOrderError, using the view's model from doRetriveModel.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.base.BasePresenter
import com.elbebex.driver.base.BaseView
import com.elbebex.driver.mvp.model.PreviousRequestFragmentModel

interface PreviousRequestFragmentPresenter : BasePresenter
{
    interface View : BaseView
    {
        fun refreshList()
        fun previousOrderSucess()
        fun previousOrderError(message: String?)
        fun doRetriveModel(): PreviousRequestFragmentModel
    }
    
    fun previousOrder()
}
