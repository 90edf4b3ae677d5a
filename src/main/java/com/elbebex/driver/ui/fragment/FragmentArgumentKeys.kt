package com.elbebex.driver.ui.fragment

/**
 * Constant arguments for fragment
 */
const val ARG_PARAM1 = "param1"
/**
 * The same keys are written in newInstance and read back in onCreate.
 */
const val ARG_PARAM2 = "param2"
