package com.elbebex.driver.ui.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.elbebex.driver.R
import com.elbebex.driver.utils.EmptyRecyclerView

/**
 * Scrolls to the last item when the list shrinks from below, e.g. when the keyboard is shown.
 */
class ChatListLayoutChangeListener(
    val manager: LinearLayoutManager,
    val activity: ChatActivity
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The bottom edge moving up, e.g. 1800 to 1000 when the keyboard opens, triggers the
        // scroll; equal or growing layouts do not scroll.
        if (bottom < oldBottom) {
            manager.smoothScrollToPosition(
                activity.findViewById<EmptyRecyclerView>(R.id.rvChatList),
                null,
                maxOf(activity.chatAdapter.itemCount - 1, 0)
            )
        }
    }
}
