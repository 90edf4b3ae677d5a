/*
 * Captures MainResponse<ActiveBidResponse> as a runtime type so Gson can parse the generic
 * wrapper.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.google.gson.reflect.TypeToken

class ActiveBidResponseType : TypeToken<MainResponse<ActiveBidResponse>>()
