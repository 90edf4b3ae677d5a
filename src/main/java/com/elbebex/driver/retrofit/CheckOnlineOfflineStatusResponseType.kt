/*
 * Captures MainResponse<OnlineOfflineStatusResponse> as a runtime type so Gson can deserialize the
 * generic wrapper with its payload.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.OnlineOfflineStatusResponse
import com.google.gson.reflect.TypeToken

class CheckOnlineOfflineStatusResponseType : TypeToken<MainResponse<OnlineOfflineStatusResponse>>()
