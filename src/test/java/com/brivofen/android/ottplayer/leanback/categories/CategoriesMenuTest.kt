/*
 * Opens ChannelsMenuActivity in state 3 and follows the categories section from headers to
 * playback. The CategoriesBrowseFragment headers come from the backend's EPG categories in
 * position order. The selected category's CategoryRowsFragment then fills with subcategory rows of
 * EPG items. Clicking a programme that has started launches ChannelsActivity with the channel and
 * that programme's start. Each stage loads asynchronously after the previous one, so every step
 * waits on the main looper through StandIn.waitFor.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.content.Intent
import android.os.Looper
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PageRow
import org.robolectric.RuntimeEnvironment
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.channellistbulsat.MenusStandIn
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsActivity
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
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 6: the recorded-programmes section of the channels menu, by category, from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CategoriesMenuTest {

    companion object {
        init {
            // A companion init runs once when the class loads, so this StandIn setting holds for
            // every test here.
            StandIn.answersOnMainThread()
        }
    }
    private lateinit var standIn: MenusStandIn

    @Before
    fun setUp() {
        // Each test gets a fresh login and channel load, and tearDown stops that server.
        standIn = MenusStandIn().loginAndLoadChannels("demo", "demo123")
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    @Test
    fun categoriesShowTheirSubcategoriesProgrammesAndOneOfThemPlaysFromItsStart() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChannelsMenuActivity::class.java)
            .putExtra("channels_menu_state", 3)
        val activity = Robolectric.buildActivity(ChannelsMenuActivity::class.java, intent).setup().get()
        val menu = activity.supportFragmentManager.findFragmentById(R.id.channel_list_browser_fragment) as MainMenuBrowseFragment
        // The safe cast keeps the condition false while mainFragment is another screen or null. It
        // turns true once the categories fragment has at least one header.
        StandIn.waitFor({ (menu.mainFragment as? CategoriesBrowseFragment)?.adapter?.size() ?: 0 > 0 }, 10_000)
        val categories = menu.mainFragment as CategoriesBrowseFragment

        // the headers are the stand-in's EPG categories in the order of their positions
        val headers = (0 until categories.adapter.size()).map { (categories.adapter.get(it) as PageRow).headerItem.name }
        assertEquals(listOf("Movies", "Sport", "News", "Kids", "Entertainment"), headers)

        // the selected category's rows are its subcategories with their programmes, loaded 200 ms after it shows
        StandIn.waitFor({ categories.mainFragment is CategoryRowsFragment }, 10_000)
        // The rows load only after a 200 ms delay, so the looper clock is pushed past it before
        // waiting for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        StandIn.waitFor({ (categories.mainFragment as? CategoryRowsFragment)?.adapter?.size() ?: 0 > 0 }, 10_000)
        val rowsFragment = categories.mainFragment as CategoryRowsFragment
        val rows = (0 until rowsFragment.adapter.size()).map { rowsFragment.adapter.get(it) as ListRow }
        val movieSubcategories = listOf("Drama", "Comedy", "Thriller")
        // Every row must be a Movies subcategory, which shows that the first header, Movies, is
        // the one selected.
        rows.forEach { assertTrue(it.headerItem.name, it.headerItem.name in movieSubcategories) }
        val epg = rows.first().adapter.get(0) as EPG
        assertEquals(1L, epg.majorId)
        // The programme must already have started, so the click below takes the play-from-start
        // path.
        assertFalse(epg.start > ServerTimeHelper.getCurrentTimeInSecconds())

        // choosing a programme that has started plays it from its start
        rowsFragment.onItemViewClickedListener.onItemClicked(null, epg, null, rows.first())
        // nextStartedActivity takes the started intent off the shadow's queue, so it can be read
        // once.
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(ChannelsActivity::class.java.name, play.component!!.className)
        assertEquals(epg.chan_id, play.getStringExtra("CHANNEL_ID_KEY"))
        // The -1 default makes a missing extra fail instead of matching some start.
        assertEquals(epg.start, play.getLongExtra("CHANNEL_EPG_START_KEY", -1))
    }
}
