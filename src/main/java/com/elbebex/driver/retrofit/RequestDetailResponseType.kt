/*
 * Keeps MainResponse<RequestDetailResponse> as a full runtime type so Gson can deserialize the
 * payload.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.RequestDetailResponse
import com.google.gson.reflect.TypeToken

class RequestDetailResponseType: TypeToken<MainResponse<RequestDetailResponse>>()
