/*
 * Captures MainResponse<InvoiceResponse> as a runtime type so Gson can parse it.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.InvoiceResponse
import com.google.gson.reflect.TypeToken

class GetInvoiceResponseType : TypeToken<MainResponse<InvoiceResponse>>()
