/*
 * Type token so Gson parses MainResponse<StatusChangeResponse> with its generic argument intact.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.StatusChangeResponse
import com.google.gson.reflect.TypeToken

class ReachedToClientResponseType : TypeToken<MainResponse<StatusChangeResponse>>()
