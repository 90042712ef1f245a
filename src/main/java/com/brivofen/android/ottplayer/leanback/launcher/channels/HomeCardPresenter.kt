/*
 * Presenter for channel cards. Every display flag given at construction goes unchanged to each
 * AbstractCardViewHolder it inflates from card_channel_epg, so all cards from one instance share
 * one look. Binding passes the raw item to the holder's setItemProperties, and unbinding calls its
 * unbind; both are skipped when the holder is of another type.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

/**
 * By default logo, number, rating and quality are on, and the adult-info, ignore-reminder and
 * action-button flags are off.
 */
class HomeCardPresenter(
    private val showLogo: Boolean = true,
    private val showNumber: Boolean = true,
    private val showRating: Boolean = true,
    private val showQuality: Boolean = true,
    private val showAdultInfoIfUnlocked: Boolean = false,
    private val shouldIgnoreReminderIcon: Boolean = false,
    private val shouldShowActionButtons: Boolean = false,
) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder =
        AbstractCardViewHolder(
            LayoutInflater.from(parent?.context).inflate(
                R.layout.card_channel_epg,
                parent,
                false
            ),
            showLogo = showLogo,
            showNumber = showNumber,
            showRating = showRating,
            showQuality = showQuality,
            showAdultInfoIfUnlocked = showAdultInfoIfUnlocked,
            shouldIgnoreReminderIcon = shouldIgnoreReminderIcon,
            shouldShowActionButtons = shouldShowActionButtons
        )

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        (viewHolder as? AbstractCardViewHolder)?.setItemProperties(item)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        (viewHolder as? AbstractCardViewHolder)?.unbind()
    }
}
