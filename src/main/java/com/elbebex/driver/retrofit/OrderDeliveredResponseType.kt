/*
 * Preserves MainResponse<StatusChangeResponse> as a full type token for Gson deserialization.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.StatusChangeResponse
import com.google.gson.reflect.TypeToken

class OrderDeliveredResponseType : TypeToken<MainResponse<StatusChangeResponse>>()
