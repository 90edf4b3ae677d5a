/*
 * Captures MainResponse<ClientReqListResponse> as a runtime type so Gson can parse the generic
 * wrapper.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.ClientReqListResponse
import com.google.gson.reflect.TypeToken

class ClientRequestResponseType : TypeToken<MainResponse<ClientReqListResponse>>()
