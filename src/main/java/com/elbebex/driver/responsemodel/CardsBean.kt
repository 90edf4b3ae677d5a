/*
 * Holds a card number with a mutable selection flag that starts false.
 */
package com.elbebex.driver.responsemodel

data class CardsBean(
    var cardNumber: String? = null,

    var isSelected: Boolean = false
)
