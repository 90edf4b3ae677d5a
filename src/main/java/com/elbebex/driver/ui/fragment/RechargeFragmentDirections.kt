/*
 * Provides the navigation action from the recharge screen to the cards screen, as action-only
 * directions with no arguments.
 */
package com.elbebex.driver.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elbebex.driver.R

class RechargeFragmentDirections private constructor() {
  companion object {
    public fun actionRechargeFragmentToCardsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_rechargeFragment_to_cardsFragment)
  }
}
