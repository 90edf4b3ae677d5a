/*
 * Captures MainResponse<Balance> as a runtime type so Gson can parse it.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.Balance
import com.google.gson.reflect.TypeToken

class GetBalanceResponseType : TypeToken<MainResponse<Balance>>()
