/*
 * Keeps MainResponse<ShopLocationModel> as a runtime type so Gson can parse the nested model.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.ShopLocationModel
import com.google.gson.reflect.TypeToken

class ListCardsLocationsResponseType : TypeToken<MainResponse<ShopLocationModel>>()
