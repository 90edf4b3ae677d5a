/*
 * Captures MainResponse<PreviousOrderListResponse> at runtime so Gson can build the nested
 * response model.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.PreviousOrderListResponse
import com.google.gson.reflect.TypeToken

class PreviousRequestResponseType : TypeToken<MainResponse<PreviousOrderListResponse>>()
