/*
 * Builds navigation directions from the chat screen to the request detail screen. The factory
 * wraps a request id in a data class that supplies the action id and a Bundle carrying the id
 * under "request_id".
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.elbebex.driver.R

class ChatFragmentDirections {
  companion object {
    fun actionChatFragmentToRequestDetailFragment(requestId: String): NavDirections =
        ActionChatFragmentToRequestDetailFragment(requestId)
  }

  data class ActionChatFragmentToRequestDetailFragment(
    val requestId: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_chatFragment_to_requestDetailFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("request_id", this.requestId)
      return result
    }
  }
}
