/*
 * Captures MainResponse<StatusChangeResponse> so Gson keeps the generic argument when parsing.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.StatusChangeResponse
import com.google.gson.reflect.TypeToken

class SetActualCostResponseType : TypeToken<MainResponse<StatusChangeResponse>>()
