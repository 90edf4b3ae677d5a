/*
 * Carries the required request_id string for the request detail screen. It writes that string into
 * a Bundle under the key request_id and reads it back from one.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class RequestDetailFragmentArgs(
  public val requestId: String,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("request_id", this.requestId)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): RequestDetailFragmentArgs {
      bundle.setClassLoader(RequestDetailFragmentArgs::class.java.classLoader)
      val __requestId : String?
      if (bundle.containsKey("request_id")) {
        __requestId = bundle.getString("request_id")
        if (__requestId == null) {
          throw IllegalArgumentException("Argument \"request_id\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"request_id\" is missing and does not have an android:defaultValue")
      }
      return RequestDetailFragmentArgs(__requestId)
    }
  }
}
