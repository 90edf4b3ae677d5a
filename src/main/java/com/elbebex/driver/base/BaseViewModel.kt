/*
 * Open base class whose only member is the Context passed to its constructor.
 */
package com.elbebex.driver.base

import android.content.Context

open class BaseViewModel(val context: Context) {

}
