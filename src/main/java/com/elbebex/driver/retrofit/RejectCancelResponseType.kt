/*
 * Type token for MainResponse<*>, so Gson parses the envelope without a concrete payload type.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.google.gson.reflect.TypeToken

class RejectCancelResponseType : TypeToken<MainResponse<*>>()
