/*
 * Offers the map screen's single outgoing action, which opens the chat without arguments.
 */
package com.elbebex.driver.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elbebex.driver.R

class MapFragmentDirections private constructor() {
  public companion object {
    public fun actionMapFragmentToChatFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_mapFragment_to_chatFragment)
  }
}
