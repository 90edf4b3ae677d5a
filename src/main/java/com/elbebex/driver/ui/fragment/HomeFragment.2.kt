package com.elbebex.driver.ui.fragment

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * Private to this file, so the same names in other files of this package do not clash.
 */
private const val ARG_PARAM2 = "param2"
