/*
 * Type token for MainResponse<*>; the payload gets no specific model class.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.google.gson.reflect.TypeToken

class SendOtpResponseType : TypeToken<MainResponse<*>>()
