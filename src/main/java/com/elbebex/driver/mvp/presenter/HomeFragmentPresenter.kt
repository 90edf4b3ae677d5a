/*
 * Declares the home screen's contract: the presenter checks and switches the online status and
 * fetches client requests, the active bid and the bonus. Only going online, going offline and
 * client requests have error callbacks.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.base.BasePresenter
import com.elbebex.driver.base.BaseView
import com.elbebex.driver.mvp.model.HomeFragmentModel

interface HomeFragmentPresenter:BasePresenter{
    fun checkOnlineOffline()
    fun getClientRequest()
    fun goOnline()
    fun getActiveBid()
    fun getBonus()
    fun goOffline()
    interface View:BaseView{
        fun doRetriveModel(): HomeFragmentModel
        fun clientRequestSucess()
        fun clientRequestError(message: String?)
        fun checkOnlineOfflineSuccess()
        fun goOnlineSuccess()
        fun goOnlineError(message: String?)
        fun activeBidSucess()
        fun bonusSuccess()
        fun goOfflineSuccess()
        fun goOfflineError(message: String?)

    }
}
