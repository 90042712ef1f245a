/*
 * Scrolls the given RecyclerView's layout manager to a fixed position; nothing happens while no
 * layout manager is set.
 */
package com.brivofen.android.ottplayer.epggrid

import androidx.recyclerview.widget.RecyclerView

private class ScrollToPositionAction(
    private val epgRecycler: RecyclerView,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        epgRecycler.layoutManager?.scrollToPosition(position)
    }
}
