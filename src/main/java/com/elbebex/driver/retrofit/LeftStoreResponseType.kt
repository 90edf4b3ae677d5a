/*
 * Captures the full generic type MainResponse<StatusChangeResponse> so Gson can deserialize it
 * despite type erasure.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.StatusChangeResponse
import com.google.gson.reflect.TypeToken

class LeftStoreResponseType : TypeToken<MainResponse<StatusChangeResponse>>()
