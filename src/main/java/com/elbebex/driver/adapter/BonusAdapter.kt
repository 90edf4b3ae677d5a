/*
 * Lists bonus plans, each row showing completed over required trips, a progress bar percentage, a
 * description in the app's language and the plan's date range. The plan list is fixed when the
 * adapter is built, and each bind finds its views with findViewById on the row.
 */
package com.elbebex.driver.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.progresviews.ProgressLine
import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.BonusPlan
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.Utils

class BonusAdapter(var context: Context, val bonusPlans: List<BonusPlan.Plan>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return bonusPlans.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bonusPlan = bonusPlans[position]
        // Shows the count as completed over required, e.g. 3 completed of 4 reads "3/4".
        holder.itemView.findViewById<ProgressLine>(R.id.progress_line).setmValueText (bonusPlan.completedTrips.toString() + "/" + bonusPlan.nofTrips.toString())
        // Only the exact language code "en" uses planDesc. Any other language uses planDescAr, and
        // an empty string when that is null.
        if (ContextWrapper.getLanguage(context) == "en") {
            holder.itemView.findViewById<TextView>(R.id.tv_complete_trips).text = bonusPlan.planDesc
        } else
            holder.itemView.findViewById<TextView>(R.id.tv_complete_trips).text = bonusPlan.planDescAr ?: ""
        // Integer division truncates the percentage: 3 of 4 trips gives 300/4 = 75, and 1 of 3
        // gives 100/3 = 33. Both counts are asserted non-null.
        holder.itemView.findViewById<ProgressLine>(R.id.progress_line).setmPercentage ((bonusPlan.completedTrips!!*100)/bonusPlan.nofTrips!!)
        // Both dates are asserted non-null and formatted by Utils, then joined by the fixed text "
        // to ".
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = Utils.convertDateTimeToDisplay(bonusPlan.startDate!!) + " to " + Utils.convertDateTimeToDisplay(bonusPlan.endDate!!)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.raw_bonus_plans, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }
}
