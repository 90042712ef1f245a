/*
 * Opens ChannelSettingsActivity with a card id, as SettingsRowFragment does. It checks that the
 * matching grid view is placed in settings_activity_container, and that a click on the
 * locked-channels grid saves the lock on the server. savedLocked reads the settings back through
 * MHApi, so the assertions follow what the server stored, not ChannelController's local state.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.channellistbulsat.MenusStandIn
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.login.StandIn
import com.brivofen.android.ottplayer.model.SettingsWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The channel settings screens that the channels menu's settings row opens: reorder, visibility, locked channels. */
@RunWith(RobolectricTestRunner::class)
class ChannelSettingsActivityTest {
    private lateinit var standIn: MenusStandIn

    @Before
    fun setUp() {
        standIn = MenusStandIn().loginAndLoadChannels("demo", "demo123")
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    /** Opens the screen as SettingsRowFragment does for a channel card. */
    private fun open(cardId: Int): ChannelSettingsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChannelSettingsActivity::class.java)
            .putExtra(INTENT_SETTINGS_KEY, cardId)
        // The card id alone picks which grid the activity builds as viewToOpen.
        return Robolectric.buildActivity(ChannelSettingsActivity::class.java, intent).setup().get()
    }

    private fun container(activity: ChannelSettingsActivity) = activity.findViewById<FrameLayout>(R.id.settings_activity_container)

    /** The locked flag of the channel in the settings that the stand-in holds. */
    private fun savedLocked(channelId: String): Boolean? =
        MenusStandIn.call<SettingsWrapper> { MHApi.getInstance().getSettings(it) }.savedDeviceSettingsItemList
            ?.firstOrNull { it.channelInfo.id == channelId }?.channelSettings?.isLocked

    @Test
    fun lockedChannelsScreenListsTheChannelsAndLocksTheChosenOne() {
        val activity = open(LOCKED_CARD_ID)
        val grid = activity.viewToOpen as LockedGridView
        // assertSame proves that this very view, not a copy, was attached to the container.
        assertSame(container(activity), grid.parent)
        // Children exist only after the RecyclerView lays out its first items, hence the wait.
        StandIn.waitFor({ grid.childCount > 0 }, 5_000)
        val channels = ChannelController.getChannelsList()
        assertEquals(channels.size, grid.adapter!!.itemCount)
        val shown = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.channelSettingsName).text.toString() }
        // itemCount covers every channel, but only the laid-out children are compared, against the
        // first channels of getChannelsList in the same order.
        assertEquals(channels.take(shown.size).map { it.name }, shown)

        // the first card is selected: choosing it locks "one", with no password asked
        assertTrue(savedLocked("one") != true)
        grid.getChildAt(0).performClick()
        // The save reaches the server asynchronously, so the server is polled until the flag reads
        // true.
        StandIn.waitFor({ savedLocked("one") == true }, 10_000)
    }

    @Test
    fun reorderAndVisibilityScreensShowTheirGrid() {
        val reorder = open(REORDER_CARD_ID)
        assertTrue(reorder.viewToOpen is ReorderChannelsGridView)
        assertSame(container(reorder), reorder.viewToOpen!!.parent)
        // Each open builds a separate activity, so the two screens do not share state.
        val visibility = open(VISIBILITY_CARD_ID)
        assertTrue(visibility.viewToOpen is VisibilityGridView)
        assertSame(container(visibility), visibility.viewToOpen!!.parent)
    }
}
