/*
 * Lists the items of an order with their name and count. The add-ons text is shown only when the
 * item has some.
 */
package com.elbebex.driver.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.OrderDetail

import kotlinx.android.synthetic.main.raw_order_list.view.*

class OrderListAdapter(var context: Context, var orders: ArrayList<OrderDetail>?) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mInflater : LayoutInflater

    init {
        mInflater=LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = mInflater.inflate(R.layout.raw_order_list, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
     // A null list shows no rows.
     return orders?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {

        val data = orders!![pos]

        holder.itemView.item.text = data.name
        holder.itemView.itemCount.text = data.count
        // Visibility is set in both branches because holders are recycled. A view hidden for one
        // row must be shown again for the next row that has add-ons.
        if (!data.addons.isNullOrEmpty()) {
            holder.itemView.addOns.visibility = View.VISIBLE
            holder.itemView.addOns.text = data.addons
        } else {
            holder.itemView.addOns.visibility = View.GONE
        }


    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
