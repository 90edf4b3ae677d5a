/*
 * Keeps a private domain holder behind a read-only property, plus one client-list request object,
 * both created once per model instance.
 */
package com.elbebex.driver.mvp.model

import android.content.Context

import com.elbebex.driver.base.BaseViewModel
import com.elbebex.driver.mvp.domain.ActiveRequestFragmentDomain
import com.elbebex.driver.requestmodel.ClientsReqListRequest

class ActiveRequestFragmentModel(mContext: Context) : BaseViewModel(mContext) {
    /**
     * Declared var but assigned only here, so the getter keeps returning this instance.
     */
    private var domain: ActiveRequestFragmentDomain = ActiveRequestFragmentDomain()

    val activeRequestFragmentDomain: ActiveRequestFragmentDomain
        get() = domain

    val clientRequest = ClientsReqListRequest()
}
