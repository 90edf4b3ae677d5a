/*
 * Layout listener that scrolls the chat list to its end whenever the view's bottom edge moves up,
 * so the newest message stays in sight.
 */
package com.elbebex.driver.ui.fragment

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.elbebex.driver.R
import com.elbebex.driver.utils.EmptyRecyclerView

internal class ChatListLayoutChangeListener(
    private val manager: LinearLayoutManager,
    private val fragment: ChatFragment
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Keep the latest message visible when the layout shrinks (e.g. keyboard shown)
        if (bottom < oldBottom) {
            // The list view is looked up on every shrink rather than held, so it always comes from
            // the fragment's current view, and requireView throws if that view is gone.
            val rvChatList =
                fragment.requireView().findViewById<EmptyRecyclerView>(R.id.rvChatList)

            manager.smoothScrollToPosition(
                rvChatList,
                null,
                fragment.chatAdapter.itemCount
            )
        }
    }
}
