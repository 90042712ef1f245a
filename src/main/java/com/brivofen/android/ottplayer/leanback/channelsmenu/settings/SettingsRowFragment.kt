/*
 * Builds a leanback settings screen with three card rows (channel, global and system) and sends
 * each card click to the screen that handles it. Global card ids start GlobalSettingsActivity with
 * the id as an extra, the system card opens the Android settings, and any other id posts
 * StopHandlerEvent and starts ChannelSettingsActivity. Every click also saves the card's row and
 * column in the top-level selectedSettingsRow/Col. When the host activity's intent carries
 * open_settings=true, onViewCreated moves focus back to that card and clears both the position and
 * the flag. The divider state is kept in a field so it can be applied whenever the view exists.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import com.brivofen.android.ottplayer.leanback.channelsmenu.HEADER_TITLE
import com.brivofen.android.ottplayer.SETTINGS_SCREEN
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import com.google.firebase.perf.FirebasePerformance
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.StopHandlerEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class SettingsRowFragment : RowsSupportFragment(), DividerFragment {

    /**
     * Kept so that onCreateView can apply a divider state that was set before the view existed.
     */
    private var dividerVisibility: Boolean = false
    private var mRowsAdapter: ArrayObjectAdapter

    init {
        // The selector must be set before the rows adapter is built, because the adapter picks
        // each row's presenter through it.
        presenterSelector = CategoriesRowSelector()
        mRowsAdapter = ArrayObjectAdapter(presenterSelector)
        adapter = mRowsAdapter

        // Each item in these rows is a MainSettingsHolder added by addSubRow, and the cast depends
        // on that.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            val settings = item as MainSettingsHolder

            when (settings.cardId){
                // For example, the audio card (id 6) starts GlobalSettingsActivity with card_id=6.
                PIN_CARD_ID, AUDIO_CARD_ID,VIDEO_CARD_ID, SUBS_CARD_ID, UNLOCK_CARD_ID, ACOUNT_PASS_CARD_ID, TIME_CARD_ID, RESTORE_CARD_ID -> startGlobalSettingsChooser(settings.cardId)
                SYSTEM_CARD_ID -> {
                    tryToOpenSystemSettings()
                }
                else -> {
                    EventBus.getDefault().post(StopHandlerEvent())
                    val intent = Intent(activity, ChannelSettingsActivity::class.java)
                    intent.putExtra(INTENT_SETTINGS_KEY, settings.cardId)
                    startActivity(intent)
                }
            }
            // Saved after every click, whatever card was chosen, so onViewCreated can restore
            // focus when the screen is reopened with open_settings.
            selectedSettingsRow = settings.gridRowPosition
            selectedSettingsCol = settings.gridColumnPosition
        }
    }

    private fun tryToOpenSystemSettings() {
        val intent = Intent(Settings.ACTION_SETTINGS)
        startActivity(intent)
    }

    private fun startGlobalSettingsChooser(cardId: Int) {
        val intent = Intent(activity, GlobalSettingsActivity::class.java)
        intent.putExtra(CARD_ID_KEY, cardId)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace covers super.onCreate and loadMainCards, so it measures how long the rows take
        // to build.
        val firebaseTrace = FirebasePerformance.startTrace(SETTINGS_SCREEN)
        super.onCreate(savedInstanceState)
        // Rows are built before the view is created, so the grid has content when it first binds.
        loadMainCards()
        firebaseTrace.stop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        DividerFragment.setBackground(dividerVisibility, view, context)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The saved focus is used only when the host activity's intent has open_settings set to
        // true.
        if (activity?.intent?.getBooleanExtra("open_settings", false) == true) {
            // -1 in either value means no card has been saved.
            if (selectedSettingsCol >= 0 && selectedSettingsRow >= 0) {
                scrollToSelectedSetting(selectedSettingsRow, selectedSettingsCol)
                // The flag is cleared on the intent, so a later onViewCreated from the same intent
                // does not restore focus again.
                activity?.intent?.putExtra("open_settings", false)
            } else {
                // With no saved card, focus simply enters the grid from the right.
                verticalGridView.requestFocus(View.FOCUS_RIGHT)
                activity?.intent?.putExtra("open_settings", false)
            }
        }
    }

    private fun scrollToSelectedSetting(row: Int, col: Int) {
        // The saved position is reset before scrolling, so it is used only once.
        selectedSettingsRow = -1
        selectedSettingsCol = -1
        // The task selects item index col inside the target ListRow after its view holder is
        // bound. setSelectedPosition then jumps to row without animation and runs the task.
        val task: ListRowPresenter.SelectItemViewHolderTask = ListRowPresenter.SelectItemViewHolderTask(col)
        task.setSmoothScroll(false)
        task.setItemTask(object : Presenter.ViewHolderTask() {
            override fun run(holder: Presenter.ViewHolder) {
                // The card is marked as selected and given focus, so it is highlighted and
                // receives key input.
                holder.view.isSelected = true
                holder.view.requestFocus()
            }
        })
        setSelectedPosition(row, false, task)
    }

    private fun loadMainCards() {
        // Header text is upper-cased in the default locale. The result is null if the fragment has
        // no context.
        val headerSettingsString = context?.resources?.getString(R.string.settings_channel)?.uppercase(Locale.getDefault())
        val headerSettings = HeaderItem(HEADER_TITLE, headerSettingsString)
        val cardPresenter = MainSettingsCardPresenter()
        var settingsAdapter = ArrayObjectAdapter(cardPresenter)
        // The row and column given here are stored on the holder and later passed back as the row
        // index and item index for focus restore. They do not place the card; order of adding
        // does.
        addSubRow(settingsAdapter, R.string.settings_visibility, R.drawable.selector_settings_visibility, VISIBILITY_CARD_ID, FIRST_ROW, SECOND_COL)
        addSubRow(settingsAdapter, R.string.settings_locked, R.drawable.selector_settings_lock, LOCKED_CARD_ID, FIRST_ROW, THIRD_COL)
        val channelAdapterRow = ListRow(headerSettings, settingsAdapter)
        mRowsAdapter.add(channelAdapterRow)

        val globalSettings = context?.resources?.getString(R.string.global_settings)?.uppercase(Locale.getDefault())
        val headerGlobalSettings = HeaderItem(HEADER_TITLE, globalSettings)
        settingsAdapter = ArrayObjectAdapter(cardPresenter)
        // The global row adds six cards in order, with columns 0 to 5.
        addSubRow(settingsAdapter, R.string.settings_pin, R.drawable.selector_settings_pin, PIN_CARD_ID, SECOND_ROW, FIRST_COL)
        addSubRow(settingsAdapter, R.string.settings_audio, R.drawable.selector_settings_audio, AUDIO_CARD_ID, SECOND_ROW, SECOND_COL)
        addSubRow(settingsAdapter, R.string.video, R.drawable.selector_settings_video, VIDEO_CARD_ID, SECOND_ROW, THIRD_COL)
        addSubRow(settingsAdapter, R.string.settings_subtitles, R.drawable.selector_settings_sub, SUBS_CARD_ID, SECOND_ROW, FOURTH_COL)
        addSubRow(settingsAdapter, R.string.settings_unlock_time, R.drawable.selector_settings_unlock_time, UNLOCK_CARD_ID, SECOND_ROW, FIFTH_COL)
        addSubRow(settingsAdapter, R.string.clock, R.drawable.selector_settings_clock, TIME_CARD_ID, SECOND_ROW, SIXTH_COL)
        val globalAdapterRow = ListRow(headerGlobalSettings, settingsAdapter)
        mRowsAdapter.add(globalAdapterRow)

        settingsAdapter = ArrayObjectAdapter(cardPresenter)
        val headerSystemString = context?.resources?.getString(R.string.settings_row_header_system)?.uppercase(Locale.getDefault())
        val headerSystem = HeaderItem(HEADER_TITLE, headerSystemString)
        // The system row has the restore card, which goes to GlobalSettingsActivity, and the card
        // that opens the Android settings.
        addSubRow(settingsAdapter, R.string.restore_default ,R.drawable.selector_settings_restore_default, RESTORE_CARD_ID, THIRD_ROW, THIRD_COL)
        addSubRow(settingsAdapter, R.string.system_settings ,R.drawable.selector_settings_open_system, SYSTEM_CARD_ID, THIRD_ROW, THIRD_COL)
        val systemAdapterRow = ListRow(headerSystem, settingsAdapter)
        mRowsAdapter.add(systemAdapterRow)
    }

    private fun addSubRow(settingsAdapter: ArrayObjectAdapter, stringId: Int, drawableId: Int, cardId: Int, cardRowPosition: Int, cardColumnPosition: Int) {
        // If there is no context, the card gets an empty title instead of null.
        val header = context?.resources?.getString(stringId)?.uppercase(Locale.getDefault()) ?: ""
        settingsAdapter.add(MainSettingsHolder(header, drawableId, cardId, cardRowPosition, cardColumnPosition))
    }

    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        // The view is null before onCreateView, and the stored flag is applied there.
        DividerFragment.setBackground(visible, view, context)
    }
}
