/*
 * Captures the full generic type MainResponse<*> so Gson can deserialize into it.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.google.gson.reflect.TypeToken

class DoOnlineResponseType : TypeToken<MainResponse<*>>()
