/*
 * Blank rows page for headers with no content of their own. It stores the divider flag because
 * setDividerVisibility can run before the view exists, when the helper returns early; onCreateView
 * then applies the stored flag.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.RowsSupportFragment

class EmptyFragment : RowsSupportFragment(), DividerFragment {
    private var dividerVisibility: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
            .also { DividerFragment.setBackground(dividerVisibility, it, context) }
    }

    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible

        DividerFragment.setBackground(dividerVisibility, view, context)
    }
}
