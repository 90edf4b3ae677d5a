/*
 * Keeps MainResponse<UserResponse> as a full generic type so Gson can deserialize the payload.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.UserResponse
import com.google.gson.reflect.TypeToken

class VerifyOtpResponseType : TypeToken<MainResponse<UserResponse>>()
