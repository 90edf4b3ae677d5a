/*
 * Shows a driver's past orders as RecyclerView rows built from the raw_previous_bid_request
 * layout. Each row gets the store name, the request time, the order id and a status label coloured
 * by status code. A tap on a row passes its adapter position to the itemClick callback. The caller
 * then looks up that position in clientRequest.
 */
package com.elbebex.driver.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.PreviousOrderListResponse
import com.elbebex.driver.utils.EnumHelper

class PreviousRequestAdapter(
    var context: Context,
    var clientRequest: ArrayList<PreviousOrderListResponse.Order>?,
    var itemClick: ((Int) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(context)
    }


    override fun getItemCount(): Int {
        // A null list counts as zero rows, so RecyclerView asks for no binds while it is null.
        return clientRequest?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The list must be non-null here, since RecyclerView only binds positions below
        // getItemCount.
        val request: PreviousOrderListResponse.Order = clientRequest!![position]
        holder.itemView.findViewById<TextView>(R.id.store_name).text = request.storeName

        holder.itemView.findViewById<TextView>(R.id.date).text = request.requestTime

        // The hash string resource comes first and the order id is appended, so order id 42 shows
        // as that string followed by 42.
        holder.itemView.findViewById<TextView>(R.id.requestId).text =
            context.getString(R.string.hash) + request.orderId

        // The position is captured when the row is bound, and the callback receives that index.
        holder.itemView.setOnClickListener {
            itemClick.invoke(position)
        }
        // Delivered orders show in green and both kinds of cancellation in red. Any other status
        // keeps whatever text and colour the reused view last had.
        when (EnumHelper.OrderStatus.fromInt(request.status)) {
            EnumHelper.OrderStatus.Delivered -> {
                holder.itemView.findViewById<TextView>(R.id.status).text =
                    context.getString(R.string.order_delivered)
                holder.itemView.findViewById<TextView>(R.id.status)
                    .setTextColor(ContextCompat.getColor(context, R.color.green))
            }
            EnumHelper.OrderStatus.CancelledByCustomer -> {
                holder.itemView.findViewById<TextView>(R.id.status).text =
                    context.getString(R.string.cancelled_by_customer)
                holder.itemView.findViewById<TextView>(R.id.status)
                    .setTextColor(ContextCompat.getColor(context, R.color.red))
            }
            EnumHelper.OrderStatus.CancelledByOffice -> {
                holder.itemView.findViewById<TextView>(R.id.status).text =
                    context.getString(R.string.cancelled_by_office)
                holder.itemView.findViewById<TextView>(R.id.status)
                    .setTextColor(ContextCompat.getColor(context, R.color.red))
            }
            else -> {
                // Other statuses leave the status view unchanged
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val v = mInflater.inflate(R.layout.raw_previous_bid_request, parent, false)
        return ViewHolder(v)
    }

    /**
     * The holder caches no child views, so every bind looks them up with findViewById.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
