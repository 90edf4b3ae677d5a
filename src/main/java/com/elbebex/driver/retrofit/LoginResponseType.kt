/*
 * Gives Gson the full parameterized MainResponse<LoginResponse> type, which erasure would
 * otherwise lose.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.LoginResponse
import com.google.gson.reflect.TypeToken

class LoginResponseType : TypeToken<MainResponse<LoginResponse>>()
