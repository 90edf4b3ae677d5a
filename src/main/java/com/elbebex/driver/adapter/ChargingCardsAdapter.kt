/*
 * Shows a list of shop locations in a RecyclerView, one inflated shop_location row per entry,
 * filled with name, address, hours, phone and distance. Tapping a row's direction icon reports
 * that row's position back through the itemClick callback.
 */
package com.elbebex.driver.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.ShopLocationBean

class ChargingCardsAdapter(var context: Context, var data: ArrayList<ShopLocationBean>?, var itemClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return data?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = mInflater.inflate(R.layout.shop_location, parent, false)
        return ViewHolder(view)
    }
    /**
     * Keeps no view references, so each bind looks the TextViews up again with findViewById.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = data!![position]

        holder.itemView.findViewById<TextView>(R.id.shopName).text = data.shopName

        holder.itemView.findViewById<TextView>(R.id.shopAddress).text = data.shopAddress

        holder.itemView.findViewById<TextView>(R.id.shopWorking).text = data.shopWorking

        holder.itemView.findViewById<TextView>(R.id.shopPhone).text = data.shopPhone

        /**
         * The distance gets the unit appended; for example 2.5 shows as "2.5 KM".
         */
        holder.itemView.findViewById<TextView>(R.id.distance).text = "${data.distance} KM"

        holder.itemView.findViewById<ImageView>(R.id.directionView).setOnClickListener {

            // Passes the position captured when the row was bound.
            itemClick.invoke(position)
        }
    }


}
