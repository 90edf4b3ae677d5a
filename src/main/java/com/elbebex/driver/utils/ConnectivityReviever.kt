package com.elbebex.driver.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Only the static check is used; nothing listens for connectivity broadcasts.
 */
class ConnectivityReviever {
    companion object {
        /**
         * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
         */
        @Suppress("DEPRECATION")
        fun isNetworkConnected(context: Context): Boolean {
            val manager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return false
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
