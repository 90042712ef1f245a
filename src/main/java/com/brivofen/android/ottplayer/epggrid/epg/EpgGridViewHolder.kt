/*
 * Shows one channel's programme row, either as a horizontal inner RecyclerView fed by
 * SingleEpgAdapter or as a locked or paid overlay when the channel is restricted. onBind stores
 * the model and refreshes the lock state. For unrestricted rows with entries, it then copies the
 * entries into epgData and scrolls to the programme airing at model.startTime. The holder and its
 * inner adapter register on the default EventBus at construction and unregister on
 * UnsubscribeEvent. The scroll, selection and unlock handlers work on whichever model is currently
 * bound, and they do nothing after onUnbind has cleared it.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.views.MontserratTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EpgGridViewHolder(view: View) : BaseViewHolder<EpgModel>(view) {

    /**
     * This list is passed to SingleEpgAdapter at construction, and loadEpgData and onUnbind change
     * it in place and then notify, rather than handing over a new list.
     */
    private val epgData: MutableList<EPG> = mutableListOf()
    /**
     * It is null between onUnbind and the next onBind, and the scroll, selection and unlock
     * handlers return early while it is null.
     */
    private var channelEpgModel : EpgModel? = null

    private val adapter = SingleEpgAdapter(epgData)

    override fun onBind(model: EpgModel) {
        channelEpgModel = model
        // The lock result is cached on the model, and the overlay and status text are set before
        // the early return below, so restricted rows still show them.
        model.gridVisibleIsLocked = model.isLocked.invoke().also {
            isLocked -> updateLockedPaidStatus(isLocked, model.access)
        }
        with(model.epgItem) {
            // This reads back the inner adapter, which init set to the adapter field.
            val adapter = with(itemView) {
                itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter as SingleEpgAdapter
            }
            // Empty, locked and paid (access 0) rows stop here, and the inner list is not
            // reloaded, so it keeps whatever it last held.
            if (isEmpty() || model.gridVisibleIsLocked || model.access == 0) {
                return
            }
            // Loading has to come first, so that the position showEpgs scrolls to exists in the
            // inner adapter.
            loadEpgData(model, adapter)
            showEpgs(model)
        }
    }

    private fun updateLockedPaidStatus(isLocked: Boolean, access: Int) = with(itemView) {
        // A paid channel (access 0) counts as restricted just like a locked one.
        prepareEPGFieldsLockedPainChannel(isLocked || access == 0)
        // Paid is checked first, so a channel that is both locked and paid shows the paid text.
        val statusText = when {
            access == 0 -> context.resources.getString(R.string.paid_channel)
            isLocked -> context.resources.getString(R.string.locked_channel)
            else -> ""
        }
        findViewById<MontserratTextView>(R.id.lockedChannelTextView).text = statusText
    }

    /**
     * This replaces the list contents and gives the adapter the row model and start time, which it
     * copies onto each cell it binds, and one full notify then redraws every cell.
     */
    private fun loadEpgData(model: EpgModel, adapter: SingleEpgAdapter) {
        epgData.clear()
        epgData.addAll(model.epgItem)
        adapter.item = model
        adapter.startTime = model.startTime
        adapter.notifyDataSetChanged()
    }

    /**
     * The fold picks the last entry whose half-open [start, stop) range, converted to ms, contains
     * startTime, or index 0 if none does. For example, with entries 1000–1800 s and 1800–3600 s
     * and startTime 2000000 ms, it picks index 1. A null start or stop throws.
     */
    private fun showEpgs(model: EpgModel) = with(itemView) {
        // EPG start/stop are in seconds, model.startTime is in milliseconds
        val currentItemIndex = model.epgItem.foldIndexed(0) { index, firstPlayingProgramm: Int, epg ->
            if (model.startTime in (epg.start!! * 1000L)..(epg.stop!! * 1000L) - 1) index else firstPlayingProgramm
        }

        val scrollPixels = with (model.epgItem[currentItemIndex]) {
            if (start!! < model.startTime) {
                val epgImmutableStartTime = start!!
                // The offset is whole elapsed minutes times the width of one minute
                // (half_hour_width / 30). For example, 10 minutes elapsed with a half_hour_width
                // of 300 px gives 10 * 10 = 100 px.
                val epgProgressMinutes = (model.startTime - (epgImmutableStartTime * 1000L)) / (1000L * 60L)
                (epgProgressMinutes *
                        (itemView.context.resources.getDimension(R.dimen.half_hour_width) / 30)
                        ).toInt()
            } else 0
        }

        (itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).layoutManager as LinearLayoutManager).apply {
            // The negative offset pushes the item's left edge off-screen by the elapsed width, so
            // the current moment lines up with the row's start edge.
            scrollToPositionWithOffset(currentItemIndex, -scrollPixels)
        }
    }

    private fun prepareEPGFieldsLockedPainChannel(isRestricted: Boolean) = with(itemView) {

        // Restricted rows show the overlay text and border on an opaque channel_holder_background,
        // while the others hide both and use a transparent background.
        val visibility = if (isRestricted) View.VISIBLE else View.GONE
        val backgroundColorResId = if (isRestricted) R.color.channel_holder_background else R.color.transparent
        val backgroundColor = ContextCompat.getColor(context, backgroundColorResId)

        setBackgroundColor(backgroundColor)
        findViewById<MontserratTextView>(R.id.lockedChannelTextView).visibility = visibility
        findViewById<View>(R.id.lockedBorder).visibility = visibility

    }

    /**
     * This empties the inner list so a recycled holder shows no stale cells, and the bus
     * registration stays in place.
     */
    override fun onUnbind() {
        channelEpgModel = null
        epgData.clear()
        adapter.item = null
        adapter.startTime = null
        adapter.notifyDataSetChanged()
    }

    /**
     * EpgGridAdapter calls this right after creating the holder.
     */
    fun setViewPool(pool: RecyclerView.RecycledViewPool) {
        itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).setRecycledViewPool(pool)
    }

    /**
     * Each registered row gets every scroll event. The new start time reaches the inner adapter
     * without a notify, so only cells bound after this see it. A day scroll re-runs showEpgs using
     * model.startTime, while any other scroll moves this row by the same pixel delta as all the
     * others.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScroll(event: HorizontalScrollEvent): Unit = with(itemView) {
        val model = channelEpgModel ?: return
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler)
        (recyclerView.adapter as SingleEpgAdapter).also {
            it.startTime = event.newStartTime
        }
        if (event.isDayScroll) {
            if (model.epgItem.isNotEmpty()) showEpgs(model)
        } else {
            recyclerView.scrollBy(event.scrollPixels, 0)
        }
    }

    /**
     * Selected and focused gives white text and the highlighted border. Selected alone gives the
     * inactive menu colour, and every other row gets one of two dim colours depending on focus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) { with(channelEpgModel ?: return) {
        // This compares references, so only the row bound to that exact EpgModel instance counts
        // as selected.
        val isSelected = event.selectedItem === this
        val hasFocus = event.hasFocus
        val lockedTextColor: Int
        val borderBackground : Drawable?
        when {
            isSelected && hasFocus -> {
                lockedTextColor = R.color.white
                borderBackground = ContextCompat.getDrawable(itemView.context, R.drawable.single_epg_border_selected)
            }
            isSelected -> {
                lockedTextColor = R.color.menu_icon_inactive
                borderBackground = ContextCompat.getDrawable(itemView.context, R.drawable.single_epg_border)
            }
            hasFocus -> {
                lockedTextColor = R.color.epg_grid_inactive_color
                borderBackground = ContextCompat.getDrawable(itemView.context, R.drawable.single_epg_border)

            }
            else -> {
                lockedTextColor = R.color.menu_icon_fade_out
                borderBackground = ContextCompat.getDrawable(itemView.context, R.drawable.single_epg_border)
            }
        }
        with(itemView) {
            findViewById<MontserratTextView>(R.id.lockedChannelTextView).setTextColor(
                ContextCompat.getColor(context, lockedTextColor)
            )

            findViewById<View>(R.id.lockedBorder).background = borderBackground
        }
    } }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChannelUnlocked(event: UnlockChannelEvent) {
        // Re-reads the lock and reloads; as in onBind, empty, still locked and paid rows stop after
        // the status update.
        with(channelEpgModel ?: return) {
            gridVisibleIsLocked = isLocked.invoke()
            updateLockedPaidStatus(gridVisibleIsLocked, access)
            if (epgItem.isEmpty() || gridVisibleIsLocked || access == 0) return
            val adapter = itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter
            loadEpgData(this, adapter as SingleEpgAdapter)
            showEpgs(this)
        }
    }

    /**
     * This removes the same two subscriptions that init added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnsubscribe(event: UnsubscribeEvent) {
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().unregister(adapter)
    }

    /**
     * Init runs after the property initialisers, so adapter already exists here, and registering
     * it too lets SingleEpgAdapter receive EpgSelectedEvent.
     */
    init {
        itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@EpgGridViewHolder.adapter
        }

        EventBus.getDefault().register(this)
        EventBus.getDefault().register(adapter)
    }
}
