/*
 * Describes the move from the request detail screen to the map screen: the action id plus a Bundle
 * with the request id under "request_id" and the optional detail object, built through the
 * companion function.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.RequestDetailResponse
import java.io.Serializable

class RequestDetailFragmentDirections {
  data class ActionRequestDetailFragmentToMapFragment(
    val requestId: String,
    val requestDetailResponse: RequestDetailResponse? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_requestDetailFragment_to_mapFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("request_id", this.requestId)
      // Parcelable is tried before Serializable; if the class implements neither, the key is left
      // out of the bundle. A null detail is still stored, as null.
      if (Parcelable::class.java.isAssignableFrom(RequestDetailResponse::class.java)) {
        result.putParcelable("requestDetailResponse", this.requestDetailResponse as
            Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(RequestDetailResponse::class.java)) {
        result.putSerializable("requestDetailResponse", this.requestDetailResponse as
            Serializable?)
      }
      return result
    }
  }

  companion object {
    fun actionRequestDetailFragmentToMapFragment(requestId: String,
        requestDetailResponse: RequestDetailResponse? = null): NavDirections =
        ActionRequestDetailFragmentToMapFragment(requestId, requestDetailResponse)
  }
}
