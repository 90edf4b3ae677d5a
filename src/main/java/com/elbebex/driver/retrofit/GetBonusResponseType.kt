/*
 * Captures MainResponse<BonusPlan> as a runtime type so Gson can parse it.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.BonusPlan
import com.google.gson.reflect.TypeToken

class GetBonusResponseType : TypeToken<MainResponse<BonusPlan>>()
