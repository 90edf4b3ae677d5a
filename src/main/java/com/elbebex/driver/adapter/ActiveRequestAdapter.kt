/*
 * Shows active orders in a RecyclerView, one raw_active_request row per order, with the store
 * name, the order id and a status label. The row count comes from the nullable orders list, so a
 * null list shows no rows. Tapping a row hands its position to the itemClick callback rather than
 * the order itself. The ViewHolder holds no view references, so each bind finds its views with
 * findViewById on the row.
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
import com.elbebex.driver.responsemodel.ActiveOrderListResponse
import com.elbebex.driver.utils.EnumHelper

import java.util.ArrayList

/**
 * Because orders is a var, a caller that replaces or edits it must notify the adapter itself
 * before the RecyclerView shows the change.
 */
class ActiveRequestAdapter(var context: Context, var orders: ArrayList<ActiveOrderListResponse.Order>?, var itemClick: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    override fun getItemCount(): Int {
        // A null list counts as zero rows, so RecyclerView never binds a position and the non-null
        // assertion in onBindViewHolder is only reached with a list.
        return orders?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var orderModel = orders!![position]
        holder.itemView.findViewById<TextView>(R.id.store_name).text = orderModel.storeName
        // The hash string is prefixed to the id, so an orderId of 1024 shows as that string
        // followed by "1024".
        holder.itemView.findViewById<TextView>(R.id.requestId).text = context.getString(R.string.hash) + orderModel.orderId
        // The callback gets the position as it was at bind time, and the caller resolves it to an
        // order.
        holder.itemView.setOnClickListener { itemClick(position) }

        // Only the four in-progress statuses set the status text and colour, all in orange. Any
        // other status clears the text.
        when (EnumHelper.OrderStatus.fromInt(orderModel.status)) {
            EnumHelper.OrderStatus.Accepted -> {
                holder.itemView.findViewById<TextView>(R.id.status).text = context.getString(R.string.order_accepted)
                holder.itemView.findViewById<TextView>(R.id.status).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.orange
                    )
                )
            }
            EnumHelper.OrderStatus.ArrivedToStore -> {
                holder.itemView.findViewById<TextView>(R.id.status).text = context.getString(R.string.arrived_to_store)
                holder.itemView.findViewById<TextView>(R.id.status).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.orange
                    )
                )
            }
            EnumHelper.OrderStatus.OnTheWay -> {
                holder.itemView.findViewById<TextView>(R.id.status).text = context.getString(R.string.on_my_way_to_client)
                holder.itemView.findViewById<TextView>(R.id.status).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.orange
                    )
                )
            }
            EnumHelper.OrderStatus.ArrivedToClient -> {
                holder.itemView.findViewById<TextView>(R.id.status).text = context.getString(R.string.arrived_to_client)
                holder.itemView.findViewById<TextView>(R.id.status).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.orange
                    )
                )
            }
            else -> holder.itemView.findViewById<TextView>(R.id.status).text = ""
        }
    }

    /**
     * Passing the parent with attachToRoot false lets the row take layout params from the
     * RecyclerView, which attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.raw_active_request, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }
}
