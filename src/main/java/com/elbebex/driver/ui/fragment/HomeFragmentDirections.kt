/*
 * Builds the navigation actions that leave the home screen, each returned as NavDirections by a
 * companion factory. The request-detail and map actions are data classes whose getArguments packs
 * their fields into a fresh Bundle under string keys. The chat and my-service actions carry only
 * an action id and no arguments. The map action writes the same "request_id" and
 * "requestDetailResponse" keys that MapFragmentArgs.fromBundle reads back.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.RequestDetailResponse
import java.io.Serializable

class HomeFragmentDirections private constructor() {
  data class ActionHomeFragmentToRequestDetailFragment(
    public val requestId: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_homeFragment_to_requestDetailFragment

    public override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("request_id", this.requestId)
        return result
      }
  }

  data class ActionHomeFragmentToMapFragment(
    public val requestId: String,
    public val requestDetailResponse: RequestDetailResponse? = null
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_homeFragment_to_mapFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    public override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("request_id", this.requestId)
        // The response is stored as a Parcelable or a Serializable, depending on which interface
        // RequestDetailResponse implements, checked at run time; if it implements neither, the key
        // is never written and the map screen reads it as null.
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

  public companion object {
    public fun actionHomeFragmentToRequestDetailFragment(requestId: String): NavDirections =
        ActionHomeFragmentToRequestDetailFragment(requestId)

    public fun actionHomeFragmentToMapFragment(requestId: String, requestDetailResponse: RequestDetailResponse? = null): NavDirections = ActionHomeFragmentToMapFragment(requestId, requestDetailResponse)

    public fun actionHomeFragmentToChatFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_chatFragment)

    public fun actionHomeFragmentToMyServiceFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_myServiceFragment)
  }
}
