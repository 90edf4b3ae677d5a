/*
 * Bundles four replaceable responses in one data class: the client request list, the active bid,
 * the status change and the invoice. Its generated equals, hashCode and copy therefore cover all
 * four.
 */
package com.elbebex.driver.mvp.domain

import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.elbebex.driver.responsemodel.ClientReqListResponse
import com.elbebex.driver.responsemodel.InvoiceResponse
import com.elbebex.driver.responsemodel.StatusChangeResponse

data class ChatFragmentDomain(
    var clientReqListResponse: ClientReqListResponse,
    var activeBidResponse:ActiveBidResponse,
    var statusChangeResponse:StatusChangeResponse,
    var invoiceResponse: InvoiceResponse
){
    /**
     * Builds every field with its response's no-argument constructor, so none of the four fields
     * starts null.
     */
    constructor() : this(ClientReqListResponse(), ActiveBidResponse(), StatusChangeResponse(),InvoiceResponse())
}
