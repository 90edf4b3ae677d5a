/*
 * Type token for MainResponse<*>, leaving the payload without a concrete model.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.google.gson.reflect.TypeToken

class UpdateDriverLocationResponseType : TypeToken<MainResponse<*>>()
