/*
 * Captures MainResponse<ActiveOrderListResponse> as a runtime type so Gson can parse the generic
 * wrapper.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.ActiveOrderListResponse
import com.google.gson.reflect.TypeToken

class ActiveRequestResponseType : TypeToken<MainResponse<ActiveOrderListResponse>>()
