/*
 * Checks the archive tab's data path under Robolectric. MenusStandIn logs in and loads channels,
 * ArchiveViewModel fetches the categories and then each category's subcategory rows, and the tests
 * read the resulting LiveData values. The categories() and open() helpers send a request and then
 * poll with StandIn.waitFor until the matching LiveData is non-null, so tests go through them
 * rather than reading the LiveData straight away. One test also asks MHApi for the raw EPG lists,
 * to show that the server did send programmes the view model then leaves out. After each test the
 * view model is unregistered from EventBus and the server is stopped.
 */
package com.brivofen.android.ottplayer.leanback.launcher.archive

import android.app.Application
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.ListRow
import org.robolectric.RuntimeEnvironment
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.channellistbulsat.MenusStandIn
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.launcher.archive.rowpresenters.CategoriesPresenter
import com.brivofen.android.ottplayer.login.StandIn
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: the archive tab's rows from the stand-in, through ArchiveViewModel as LauncherActivity's archive screen drives it. */
@RunWith(RobolectricTestRunner::class)
class ArchiveTest {

    companion object {
        /**
         * Runs once when the class loads, before any setUp, so whatever
         * StandIn.answersOnMainThread sets up is in place before the first request is sent.
         */
        init {
            StandIn.answersOnMainThread()
        }
    }
    private lateinit var standIn: MenusStandIn
    private lateinit var vm: ArchiveViewModel

    @Before
    fun setUp() {
        // Each test gets a fresh login and channel load, and the returned MenusStandIn is kept so
        // tearDown can stop it.
        standIn = MenusStandIn().loginAndLoadChannels("demo", "demo123")
        vm = ArchiveViewModel(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // EventBus.getDefault() is shared by the whole process, so unregistering vm keeps it from
        // receiving events posted during later tests.
        EventBus.getDefault().unregister(vm)
        standIn.stop()
    }

    private fun categories(): List<Category> {
        // Categories are requested only while the value is still null, so a second call on the
        // same view model returns the cached list without a new request.
        if (vm.categories.value == null) {
            vm.getCategories()
            // getCategories answers asynchronously, so the helper polls for up to 10 seconds. If
            // the value is still null after that, the !! below throws.
            StandIn.waitFor({ vm.categories.value != null }, 10_000)
        }
        return vm.categories.value!!
    }

    /**
     * first throws NoSuchElementException when no category has that name, so a missing category
     * fails the test at the lookup.
     */
    private fun category(name: String) = categories().first { it.name == name }

    /** Opens a category as the archive screen does; the rows once every subcategory has answered. */
    private fun open(category: Category): List<ListRow> {
        vm.getSubCategories(category)
        StandIn.waitFor({ vm.subcategories.value != null }, 10_000)
        val adapter = vm.subcategories.value!!
        // Every adapter item is cast to ListRow, so any other item type fails here with a
        // ClassCastException.
        return (0 until adapter.size()).map { adapter.get(it) as ListRow }
    }

    /**
     * Reads a row's cards as EPG objects, in adapter order.
     */
    private fun ListRow.epgs(): List<EPG> = (0 until adapter.size()).map { adapter.get(it) as EPG }

    @Test
    fun categoryRowHoldsTheStandInsCategories() {
        val categories = categories()
        // The names are compared as sets, so only the names are checked here and not the order the
        // view model returns them in.
        assertEquals(setOf("Movies", "Sport", "News", "Kids", "Entertainment"), categories.map { it.name }.toSet())

        // the row's cards, as the archive screen builds them, carry the category names
        val cards = CategoriesUtil.toArchiveCategoryUi(categories)
        val presenter = CategoriesPresenter()
        // A bare FrameLayout serves as the parent, so the presenter can inflate its view without
        // an activity.
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // Cards are matched to categories by index, which relies on toArchiveCategoryUi keeping
        // the order and size of its input.
        cards.forEachIndexed { i, card ->
            val vh = presenter.onCreateViewHolder(parent)
            presenter.onBindViewHolder(vh, card)
            assertEquals(categories[i].name, vh.view.findViewById<TextView>(R.id.archive_banner_text).text.toString())
        }
    }

    @Test
    fun aCategoryOpensItsSubcategoriesWithTheirProgrammes() {
        val movies = category("Movies")
        val rows = open(movies)
        assertFalse(rows.isEmpty())
        // Each row's header must be one of the category's minorCategory values, and each card's
        // majorId must equal the category id widened to Long.
        val subNames = movies.subcategories!!.map { it.minorCategory }
        rows.forEach { row ->
            assertTrue(row.headerItem.name in subNames)
            assertFalse(row.epgs().isEmpty())
            row.epgs().forEach { assertEquals(movies.id.toLong(), it.majorId) }
        }
        // each subcategory's row was also handed over on its own as it came in
        assertNotNull(vm.subcategoryRows.value)
    }

    @Test
    fun aProgrammeNotYetEndedOrOnALiveOnlyChannelIsNotOfferedAsARecording() {
        // A single server-time reading in seconds is used both for what the server sent and for
        // what the rows hold.
        val now = ServerTimeHelper.getCurrentTimeInSecconds()
        var standInSentRunning = false
        var standInSentLiveOnly = false
        categories().forEach { category ->
            category.subcategories!!.forEach { sub ->
                val raw = MenusStandIn.call<EPGResponseNew> {
                    MHApi.getInstance().getFilteredResults(category.id.toString(), sub.id.toString(), it)
                }
                raw.epgs.forEach { epg ->
                    if (epg.stop >= now) standInSentRunning = true
                    if (epg.chan_id == "music") standInSentLiveOnly = true
                }
            }
            open(category).forEach { row ->
                row.epgs().forEach { epg ->
                    assertTrue("${epg.title} has not ended", epg.stop < now)
                    assertFalse(ChannelController.getChannelById(epg.chan_id).isLiveOnly)
                }
            }
        }
        // Without these two checks, server data that held no running or live-only programmes would
        // pass the per-card checks trivially.
        assertTrue(standInSentRunning)
        assertTrue(standInSentLiveOnly)
    }

    @Test
    fun aCategoryWithNothingToWatchBackGivesNoRows() {
        // Entertainment's "Music" is only on the live-only channel: alone it leaves the category empty
        val entertainment = category("Entertainment")
        // This changes the Category object held in vm.categories itself, so the view model sees
        // only the Music subcategory when the category is opened.
        entertainment.subcategories = entertainment.subcategories!!.filter { it.minorCategory == "Music" }
        assertEquals(1, entertainment.subcategories!!.size)

        assertTrue(open(entertainment).isEmpty())
        // subcategoryRows stays null because no subcategory produced a row.
        assertNull(vm.subcategoryRows.value)
    }
}
