/*
 * Checks that ChannelsMenuActivity opens the section named by its channels_menu_state extra. It
 * also checks that the programme grid stays usable with an empty epg table, and that a section key
 * first switches sections and then finishes the activity. Each test logs in through MenusStandIn
 * and builds the activity through open. open waits until MainMenuBrowseFragment has a main
 * fragment before any assertion reads it.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.content.Intent
import android.view.KeyEvent
import androidx.leanback.app.BrowseSupportFragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.channellistbulsat.MenusStandIn
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment
import com.brivofen.android.ottplayer.login.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** ChannelsMenuActivity opens in the state its caller asks and shows the screen that state names. */
@RunWith(RobolectricTestRunner::class)
class ChannelsMenuTest {
    private lateinit var standIn: MenusStandIn

    @Before
    fun setUp() {
        standIn = MenusStandIn().loginAndLoadChannels("demo", "demo123")
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    private fun open(state: Int?): Pair<ChannelsMenuActivity, MainMenuBrowseFragment> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChannelsMenuActivity::class.java)
        // A null state puts no extra at all, as for a caller that asks for nothing.
        state?.let { intent.putExtra("channels_menu_state", it) }
        val activity = Robolectric.buildActivity(ChannelsMenuActivity::class.java, intent).setup().get()
        val menu = activity.supportFragmentManager.findFragmentById(R.id.channel_list_browser_fragment) as MainMenuBrowseFragment
        // The main fragment is attached asynchronously; waiting here keeps callers from reading
        // null.
        StandIn.waitFor({ menu.mainFragment != null }, 5_000)
        return activity to menu
    }

    @Test
    fun eachStateOpensItsScreen() {
        // the player's channel list (1), recorded programmes (3) and the programme grid (5) open
        // straight in their section, with the menu's headers closed
        mapOf(
            1 to ChannelsListBrowseFragment::class.java,
            3 to CategoriesBrowseFragment::class.java,
            5 to EpgGridFragment::class.java,
        ).forEach { (state, screen) ->
            val (_, menu) = open(state)
            // Comparing javaClass exactly, not with is, also rejects a subclass of the expected
            // screen.
            assertEquals("state $state", screen, menu.mainFragment.javaClass)
            assertFalse(menu.isShowingHeaders)
            // HEADERS_HIDDEN keeps the headers available to open later, unlike HEADERS_DISABLED,
            // while isShowingHeaders says they start closed.
            assertEquals(BrowseSupportFragment.HEADERS_HIDDEN, menu.headersState)
        }
        // no state: the headers show, on the channels
        val (_, menu) = open(null)
        assertTrue(menu.isShowingHeaders)
        assertTrue(menu.mainFragment is ChannelsListBrowseFragment)
    }

    @Test
    fun guideWithoutProgrammesKeepsItsTimeAxisAroundNow() {
        // the epg table is still empty: each row loads no programme, and the time axis is not
        // stretched back to the epoch (half an hour a slot)
        val grid = open(5).second.mainFragment as EpgGridFragment
        // Setup loads channels but no programmes, so every grid row has nothing to show.
        val rows = grid.requireView().findViewById<RecyclerView>(R.id.epgRecyclerView)
        // Rows still appear with no programmes, one per channel, so their count is what the wait
        // watches.
        StandIn.waitFor({ (rows.adapter?.itemCount ?: 0) > 0 }, 10_000)
        val slots = grid.requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).adapter!!.itemCount
        // A day of half-hour slots is 48, while an axis reaching back to the epoch would run to
        // hundreds of thousands, so 100 separates the two.
        assertTrue("$slots slots", slots < 100)
        // right on a row without programmes has nothing to move to
        assertTrue(grid.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
    }

    @Test
    fun aSectionKeyMovesToItsSectionAndClosesTheMenuWhenAlreadyThere() {
        val (activity, menu) = open(1)
        // GUIDE names the grid: the menu moves there
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE))
        // Sent as a full press, down then up, as the hardware key would arrive.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE))
        // The switch replaces the main fragment asynchronously, hence the wait; the activity must
        // still be open afterwards.
        StandIn.waitFor({ menu.mainFragment is EpgGridFragment }, 5_000)
        assertFalse(activity.isFinishing)
        // pressed again on the section already shown, it closes the menu
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE))
        // No wait here: the test expects finish to be called while the key is handled.
        assertTrue(activity.isFinishing)
    }
}
