/*
 * Exposes one argument-free navigation action from this screen to the card payment destination,
 * for use with a NavController.
 */
package com.elbebex.driver.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elbebex.driver.R

public class MyServiceFragmentDirections {
  public companion object {
    public fun actionMyServiceFragmentToCardPaymentFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_myServiceFragment_to_cardPaymentFragment)
  }
}
