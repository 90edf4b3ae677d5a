/*
 * Provides MeFragment's two argument-free navigation actions, to the about-us screen and the
 * charge-card-location screen, each wrapped as ActionOnlyNavDirections.
 */
package com.elbebex.driver.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elbebex.driver.R

class MeFragmentDirections private constructor() {
  public companion object {
    public fun actionMeFragmentToAboutUsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_meFragment_to_aboutUsFragment)

    public fun actionMeFragmentToChargeCardLocationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_meFragment_to_chargeCardLocationFragment)
  }
}
