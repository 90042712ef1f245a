/*
 * Shows each Leanback Action as a single label inflated from channel_list_action_layout, with the
 * action's icon drawn at its start. Views are created once per holder. Binding fills in the icon
 * and label1, and unbinding clears them again, so recycled holders start empty.
 */
package com.brivofen.android.ottplayer.channellistbulsat.epginfo.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

class ChannelListActionPresenter: Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        // parent must not be null; the !! throws otherwise.
        val view = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.channel_list_action_layout, parent, false)
        return ChannelListActionHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Items that are not an Action, or holders of another type, are ignored without binding.
        val action = item as? Action ?: return
        val cardVH = viewHolder as? ChannelListActionHolder ?: return
        cardVH.bind(action)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        val cardVH = viewHolder as? ChannelListActionHolder ?: return
        cardVH.unbind()
    }

    class ChannelListActionHolder(view: View) : Presenter.ViewHolder(view) {
        private val mLabel: TextView = view.findViewById(R.id.label)

        fun bind(action: Action) {
            mLabel.setCompoundDrawablesWithIntrinsicBounds(
                action.icon, null, null, null
            )
            mLabel.text = action.label1
        }

        fun unbind() {
            // Passing 0 for every resource removes the icon; the background is cleared as well.
            mLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            mLabel.text = null
            mLabel.background = null
        }
    }
}
