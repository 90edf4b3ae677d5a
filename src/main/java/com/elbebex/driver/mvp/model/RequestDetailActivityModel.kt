/*
 * Pairs a RequestDetailActivityDomain, whose three response fields start as default instances,
 * with one request-detail request and one amount request, all created together when the model is
 * constructed.
 */
package com.elbebex.driver.mvp.model

import android.content.Context

import com.elbebex.driver.base.BaseViewModel
import com.elbebex.driver.mvp.domain.RequestDetailActivityDomain
import com.elbebex.driver.requestmodel.GetAmountRequest
import com.elbebex.driver.requestmodel.RequestDetailRequest

class RequestDetailActivityModel(mContext: Context) : BaseViewModel(mContext) {

    private var domain: RequestDetailActivityDomain = RequestDetailActivityDomain()

    val requestDetailActivityDomain: RequestDetailActivityDomain
        get() = domain

    /**
     * Built once and exposed read-only, so every access returns this same request object.
     */
    val requestDetailRequest = RequestDetailRequest()

    val getAmountRequest = GetAmountRequest()
}
