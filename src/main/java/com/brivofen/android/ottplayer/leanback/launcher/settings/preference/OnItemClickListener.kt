/*
 * Callback that receives the view holder of the clicked row.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import androidx.recyclerview.widget.RecyclerView

interface OnItemClickListener {
    fun onItemClick(holder: RecyclerView.ViewHolder)
}
