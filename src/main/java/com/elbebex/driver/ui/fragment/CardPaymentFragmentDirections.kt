/*
 * Wraps navigation action ids from R into NavDirections objects that CardPaymentFragment passes to
 * findNavController().navigate. ActionOnlyNavDirections carries no arguments, so each destination
 * opens with an empty argument bundle.
 */
package com.elbebex.driver.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elbebex.driver.R

/**
 * The private constructor leaves the companion's factory functions as the only way in.
 */
class CardPaymentFragmentDirections private constructor() {
  companion object {
    fun actionCardPaymentFragmentToRechargeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_cardPaymentFragment_to_rechargeFragment)

    fun actionCardPaymentFragmentToPaymentFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_cardPaymentFragment_to_paymentFragment)

    fun actionCardPaymentFragmentToMeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_cardPaymentFragment_to_meFragment)

    fun actionCardPaymentFragmentToAddCardFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_cardPaymentFragment_to_addCardFragment)
  }
}
