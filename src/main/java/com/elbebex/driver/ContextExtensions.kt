/*
 * Gives any Context access to the APIService and Gson held by the application object.
 */
package com.elbebex.driver

import android.content.Context
import com.elbebex.driver.retrofit.APIService
import com.google.gson.Gson

/**
 * The cast throws unless the application context is ElbeBexApplication.
 */
fun Context.apiRequest(): APIService {
    return (this.applicationContext as ElbeBexApplication).api
}

fun Context.gson(): Gson {
    return (this.applicationContext as ElbeBexApplication).gson
}

/**
 * Renamed because the extension above compiles to the same static signature, which would clash.
 */
@JvmName("apiRequestOf")
fun apiRequest(context: Context): APIService = context.apiRequest()

@JvmName("gsonOf")
fun gson(context: Context): Gson = context.gson()
