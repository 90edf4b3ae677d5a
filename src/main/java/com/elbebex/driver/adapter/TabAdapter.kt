/*
 * Feeds a fixed list of fragments to a ViewPager as tabs, with titles for the active and previous
 * request tabs. Only the fragment on screen is moved to the resumed state.
 */
package com.elbebex.driver.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.elbebex.driver.R
import com.elbebex.driver.ui.fragment.ActiveRequestFragment
import com.elbebex.driver.ui.fragment.PreviousRequestFragment

class TabAdapter(
    val mContext: Context,
    var fragmentManager: FragmentManager,
    var arrFragment: ArrayList<Fragment>,
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return arrFragment.size
    }

    override fun getItem(position: Int): Fragment {
        // This returns the instance stored in arrFragment rather than a new one, so the list
        // decides which fragment each page shows.
        return arrFragment[position]
    }

    override fun getItemPosition(`object`: Any): Int {
        // The two request fragments keep the default position answer. Any other fragment reports
        // POSITION_NONE, so notifyDataSetChanged removes and rebuilds it.
        return when (`object`) {
            is ActiveRequestFragment -> {
                super.getItemPosition(`object`)
            }
            is PreviousRequestFragment -> {
                super.getItemPosition(`object`)
            }
            else -> {
                POSITION_NONE
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> {
                mContext.getString(R.string.active_request)
            }
            1 -> {
                mContext.getString(R.string.previous_request)
            }
            else -> {
                // Any position past 1 reuses the active request title.
                mContext.getString(R.string.active_request)
            }
        }
    }

}
