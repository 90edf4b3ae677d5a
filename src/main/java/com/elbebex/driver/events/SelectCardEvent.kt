package com.elbebex.driver.events

/**
 * Posted when the driver picks the default card; position is its index in the saved cards list.
 */
class SelectCardEvent(val position: Int)
