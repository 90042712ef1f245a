/*
 * Presents a VOD player's control actions as Leanback items, inflating one layout per action and
 * styling each one by its action id. onBindViewHolder binds the action into an ActionViewHolder
 * and caches the holders for subtitles, audio and play/pause. updateSubtitles, updateAudio and
 * resetFocusOnPlayPauseAction reach those views directly through that cache. Until the matching
 * action has been bound, those calls do nothing. A ComingSoonAction shows a separate disabled
 * container in place of the normal button, and every bind sets padding, margins and the ripple
 * background from the id.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.presenter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.ComingSoonAction

class VodPlayerActionsPresenter : Presenter() {
    /**
     * These are set only in onBindViewHolder and are not cleared in onUnbindViewHolder, so each
     * keeps the last holder bound for its id.
     */
    private var playPauseVh: ActionViewHolder? = null
    private var audioVH: ActionViewHolder? = null
    private var subsVh: ActionViewHolder? = null

    /**
     * If play/pause has not been bound yet, the safe call makes this a no-op.
     */
    fun resetFocusOnPlayPauseAction() {
        //reset focus only on play pause action always
        playPauseVh?.root?.requestFocus()
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.vod_primary_actions_layout, parent, false)
        return ActionViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Items that are not an Action, and holders of another type, are skipped without binding
        // or caching.
        val action = (item as? Action) ?: return
        with(viewHolder as? ActionViewHolder ?: return) {
            bind(action)
            //preset our menu action/tracking vh's
            when(action.id) {
                // Any other id leaves the three cached holders unchanged.
                SUBS_ID -> subsVh = this
                AUDIO_ID -> audioVH = this
                PLAY_PAUSE_ID ->  playPauseVh = this
            }
        }
    }

    /**
     * Puts a recycled holder back into normal-button state: icon, label and background are
     * cleared, root is visible and the coming-soon container is gone.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder as? ActionViewHolder)?.unbind()
    }

    /**
     * The cast is unchecked, so any other holder type throws. The listener goes only on root,
     * which bind hides for a ComingSoonAction, so such an item has no visible click target.
     */
    override fun setOnClickListener(viewHolder: ViewHolder, listener: View.OnClickListener) {
        with(viewHolder as ActionViewHolder) {
            this.root.setOnClickListener(listener)
        }
    }

    /**
     * Both update methods forward to the cached holder and are ignored if that track action has
     * never been bound.
     */
    fun updateSubtitles(isDisabled: Boolean, name: String) {
        subsVh?.updateTrackInfo(isDisabled, name)
    }

    fun updateAudio(isDisabled: Boolean, name: String) {
        audioVH?.updateTrackInfo(isDisabled, name)
    }

    class ActionViewHolder(view: View) : ViewHolder(view) {
        var icon: ImageView = view.findViewById<View>(R.id.button) as ImageView
        var label: TextView? = view.findViewById<View>(R.id.label) as TextView
        var root: LinearLayout = view.findViewById<View>(R.id.root) as LinearLayout
        var rootWrapper: LinearLayout = view.findViewById<View>(R.id.root_wrapper) as LinearLayout
        /**
         * These views form the alternative presentation that bind shows instead of root when the
         * action is a ComingSoonAction.
         */
        private val comingSoonContainer: ConstraintLayout = view.findViewById(R.id.coming_soon_container)
        private val comingSoonButton: ImageView = view.findViewById(R.id.coming_soon_button)
        private val comingSoonLabel: TextView = view.findViewById(R.id.coming_soon_label)

        fun unbind() {
            icon.setImageDrawable(null)
            label?.text = null
            icon.contentDescription = null
            setRootBackground(root, null)
            root.visibility = View.VISIBLE
            //reset coming soon
            comingSoonButton.setImageDrawable(null)
            comingSoonLabel.text = null
            setRootBackground(comingSoonContainer, null)
            comingSoonContainer.visibility = View.GONE
        }

        /**
         * After bind, exactly one of root and comingSoonContainer is visible. The ripple is
         * applied before the spacing, and the spacing step then clears the background again for
         * the prepare, label and coming-soon ids.
         */
        fun bind(action: Action) {
            if (action is ComingSoonAction) {
                comingSoonLabel.text = action.label1
                comingSoonButton.setImageDrawable(action.icon)
                comingSoonContainer.visibility = View.VISIBLE
                // The coming-soon container is shown but disabled, so it acts only as an
                // indicator.
                comingSoonContainer.isEnabled = false
                root.visibility = View.GONE
            } else {
                icon.setImageDrawable(action.icon)
                root.visibility = View.VISIBLE
                comingSoonContainer.visibility = View.GONE
            }
            adjustRippleBackground(action)
            adjustSpacing(action)
        }

        /**
         * For example, (true, "") disables root, makes it unfocusable and hides the label. (false,
         * "English") enables root, makes it focusable and shows "English".
         */
        fun updateTrackInfo(isDisabled: Boolean, name: String) {
            root.isEnabled = !isDisabled
            root.isFocusable = !isDisabled
            label?.text = name
            label?.visibility = if (name.isNotEmpty()) View.VISIBLE else View.GONE
        }

        /**
         * Chooses padding and margins by action id. Prepare, coming-soon, subtitles and audio set
         * an end margin on rootWrapper, the container holding all actions. Oval buttons reset the
         * margin on root instead, and the label id changes no margins.
         */
        private fun adjustSpacing(action: Action) {
            when(action.id) {
                PREPARE_ID -> {
                    val endMargin = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_action_button_prepare_margin_end)
                    root.setPadding(0, 0, 0, 0)
                    (rootWrapper.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = endMargin //set end margin to root wrapper holding all actions
                    setRootBackground(root, null)
                }
                // view here is the holder's itemView, so its resources are the same ones reached
                // through root.context.
                COMING_SOON_ID -> {
                    val endMargin = view.resources.getDimensionPixelSize(R.dimen.bbox_vod_action_button_coming_soon_margin_end)
                    comingSoonContainer.setPadding(0, 0, 0, 0)
                    (rootWrapper.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = endMargin //set end margin to root wrapper holding all actions
                    setRootBackground(comingSoonContainer, null)
                }
                // The seasons-style label gets no padding and no ripple, and its margins are left
                // as they were.
                LABEL_ID -> {
                    root.setPadding(0, 0, 0, 0)
                    setRootBackground(root, null)
                }
                // Subtitles and audio become rectangular buttons: symmetric rectangle padding, the
                // fixed square-button width on rootWrapper and each one's own end margin. The two
                // branches differ only in which margin dimension they read.
                SUBS_ID -> {
                    val verticalPadding = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_rect_vertical_padding)
                    val horizontalPadding = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_rect_horizontal_padding)
                    val endMargin = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_action_button_subtitle_margin_end)
                    val width = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_action_button_square_fixed_width)
                    root.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                    rootWrapper.layoutParams.width = width //to make the size same as other square buttons
                    (rootWrapper.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = endMargin //apply margin end to separate each button from the next one
                }
                AUDIO_ID -> {
                    val verticalPadding = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_rect_vertical_padding)
                    val horizontalPadding = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_rect_horizontal_padding)
                    val endMargin = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_action_audio_margin_end)
                    val width = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_action_button_square_fixed_width)
                    root.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                    rootWrapper.layoutParams.width = width //to make the size same as other square buttons
                    (rootWrapper.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = endMargin //apply margin end to separate each button from the next one
                }
                else -> {
                    //OVAL BUTTONS PADDINGS
                    val padding = root.context.resources.getDimensionPixelSize(R.dimen.bbox_vod_oval_action_padding)
                    // The same oval padding is used on all four sides.
                    root.setPadding(padding, padding, padding, padding)
                    (root.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = 0 //reset end margin
                }
            }
        }

        /**
         * Track buttons get a rectangular ripple. Prepare and label get no background, and
         * coming-soon clears its container's background. Every other id falls back to the oval
         * ripple.
         */
        private fun adjustRippleBackground(action: Action) {
            when(action.id) {
                SUBS_ID, AUDIO_ID -> {
                    setRootBackground(root, ContextCompat.getDrawable(root.context, R.drawable.vod_player_action_button_ripple_rectangle))
                }
                PREPARE_ID, LABEL_ID -> {
                    setRootBackground(root, null)
                }
                COMING_SOON_ID -> {
                    setRootBackground(comingSoonContainer, null)
                }
                else -> setRootBackground(root, ContextCompat.getDrawable(root.context, R.drawable.vod_player_action_button_ripple_oval)) //FALLBACK TO OVAL RIPPLE
            }
        }

        /**
         * Both unbind and the styling code use this to set or clear a view's background; null
         * removes it.
         */
        private fun setRootBackground(v: View, drawable: Drawable?) {
            v.background = drawable
        }
    }

    companion object {
        // ids of the player actions this presenter handles specially
        private val SUBS_ID = R.id.vod_playback_control_subtitles_action.toLong()
        private val AUDIO_ID = R.id.vod_playback_control_audio_action.toLong()
        private val PLAY_PAUSE_ID = R.id.lb_control_play_pause.toLong()
        private val PREPARE_ID = R.id.vod_playback_control_prepare_action.toLong()
        private val COMING_SOON_ID = R.id.vod_playback_control_coming_soon_action.toLong()
        private val LABEL_ID = R.id.vod_playback_control_seasons_action.toLong()
    }
}
