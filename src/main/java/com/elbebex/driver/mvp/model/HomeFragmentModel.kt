/*
 * Pairs a private domain holder with a client-list request and an active-bid request, each created
 * once when the model is constructed.
 */
package com.elbebex.driver.mvp.model

import android.content.Context

import com.elbebex.driver.base.BaseViewModel
import com.elbebex.driver.mvp.domain.HomeFragmentDomain
import com.elbebex.driver.requestmodel.ActiveBidRequest
import com.elbebex.driver.requestmodel.ClientsReqListRequest

class HomeFragmentModel(mContext: Context) : BaseViewModel(mContext) {

    private var domain: HomeFragmentDomain = HomeFragmentDomain()

    /**
     * Exposes the domain through a function; the field is private and never reassigned here, so
     * callers always receive the same object.
     */
    fun homeFragmentDomain(): HomeFragmentDomain {
        return domain
    }

    val clientRequest = ClientsReqListRequest()
    val activeBidRequest = ActiveBidRequest()
}
