/*
 * Preserves MainResponse<SubmitBidResponse> at runtime for Gson, which erasure would otherwise
 * reduce.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.SubmitBidResponse
import com.google.gson.reflect.TypeToken

class SubmitBidResponseType : TypeToken<MainResponse<SubmitBidResponse>>()
