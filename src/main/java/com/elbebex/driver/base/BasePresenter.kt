/*
 * Contract for presenters: a register and unregister pair for a bus, plus an error callback.
 */
package com.elbebex.driver.base

interface BasePresenter {

    fun registerBus()

    fun unRegisterBus()

    fun onError(message: String)

}
