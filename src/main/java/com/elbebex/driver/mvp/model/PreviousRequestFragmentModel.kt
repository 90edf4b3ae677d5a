/*
 * Keeps a private domain holder and one client-list request object, each built once when the model
 * is created.
 */
package com.elbebex.driver.mvp.model

import android.content.Context

import com.elbebex.driver.base.BaseViewModel
import com.elbebex.driver.mvp.domain.PreviousRequestFragmentDomain
import com.elbebex.driver.requestmodel.ClientsReqListRequest

class PreviousRequestFragmentModel(mContext: Context) : BaseViewModel(mContext) {
    private var domain: PreviousRequestFragmentDomain = PreviousRequestFragmentDomain()

    /**
     * Returns the private domain; it is never reassigned in this class, so every call yields the
     * same instance.
     */
    fun previousRequestFragmentDomain(): PreviousRequestFragmentDomain {
        return domain
    }

    val clientRequest = ClientsReqListRequest()
}
