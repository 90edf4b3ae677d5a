/*
 * Gives Gson MainResponse<*>, so no concrete payload model is bound when parsing.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.google.gson.reflect.TypeToken

class ResetPasswordResponseType : TypeToken<MainResponse<*>>()
