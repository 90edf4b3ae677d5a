package com.elbebex.driver.base

import androidx.appcompat.app.AppCompatActivity

/**
 * Screen contract; viewActivity may be null, so callers must null-check it.
 */
interface BaseView {
    fun showProgress()
    fun hideProgress()
    fun showError(message: String)
    val viewActivity: AppCompatActivity?
}
