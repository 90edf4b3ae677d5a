/*
 * Holds MapFragment's navigation arguments and converts them to and from a Bundle under the keys
 * "request_id" and "requestDetailResponse". toBundle stores the response as a Parcelable or a
 * Serializable, according to which interface RequestDetailResponse implements. fromBundle reads
 * the same keys back into a new instance.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.elbebex.driver.responsemodel.RequestDetailResponse
import java.io.Serializable

data class MapFragmentArgs(
  public val requestId: String,
  public val requestDetailResponse: RequestDetailResponse? = null
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("request_id", this.requestId)
    if (Parcelable::class.java.isAssignableFrom(RequestDetailResponse::class.java)) {
      result.putParcelable("requestDetailResponse", this.requestDetailResponse as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(RequestDetailResponse::class.java)) {
      result.putSerializable("requestDetailResponse", this.requestDetailResponse as Serializable?)
    }
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): MapFragmentArgs {
      // The class loader is set before any read so a Parcelable response can be rebuilt with the
      // app's classes.
      bundle.setClassLoader(MapFragmentArgs::class.java.getClassLoader())
      // request_id is required: a missing key or a null value throws IllegalArgumentException.
      val __requestId : String?
      if (bundle.containsKey("request_id")) {
        __requestId = bundle.getString("request_id")
        if (__requestId == null) {
          throw IllegalArgumentException("Argument \"request_id\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"request_id\" is missing and does not have an android:defaultValue")
      }
      // The response is optional and is null when the key is absent; a type implementing neither
      // interface throws UnsupportedOperationException.
      val __requestDetailResponse : RequestDetailResponse?
      if (bundle.containsKey("requestDetailResponse")) {
        if (Parcelable::class.java.isAssignableFrom(RequestDetailResponse::class.java) ||
            Serializable::class.java.isAssignableFrom(RequestDetailResponse::class.java)) {
          __requestDetailResponse = bundle.get("requestDetailResponse") as RequestDetailResponse?
        } else {
          throw UnsupportedOperationException(RequestDetailResponse::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __requestDetailResponse = null
      }
      return MapFragmentArgs(__requestId, __requestDetailResponse)
    }
  }
}
