package com.brivofen.android.ottplayer.leanback.launcher.videolibrary

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Parcel
import android.view.View
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory
import com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity
import com.brivofen.android.ottplayer.leanback.launcher.playback.KEY_CONTENT_EPG
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodActivity
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.actions
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.click
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.idleUntil
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.player
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.streamHeaders
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories.SubcategoryFragment
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories.SubcategoryPagerFragment
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 8 from the launcher: the video library tab lists the stand-in's VOD categories; a category
 * shows its subcategory rows, a subcategory's "view all" card its sort tabs, and a movie chosen
 * there opens VodActivity, whose player is prepared with the VOD stream the code builds and the
 * user's token.
 */
@RunWith(RobolectricTestRunner::class)
class VideoLibraryJobTest {

    private lateinit var backend: VodBackend

    @Before
    fun setUp() {
        backend = VodBackend()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * An adapter that is still null counts as no rows, so the idleUntil conditions can poll a
     * fragment before it has one; adapter.get runs only when the size is above zero.
     */
    private fun rows(fragment: RowsSupportFragment) =
        (0 until (fragment.adapter?.size() ?: 0)).map { fragment.adapter.get(it) as ListRow }

    /**
     * Items come back untyped: the category row holds VodCategoryUi, and a subcategory row holds a
     * view-all Pair followed by EPGVOD posters.
     */
    private fun items(row: ListRow) = (0 until row.adapter.size()).map { row.adapter.get(it) }

    @Test
    fun fromTheVideoLibraryTabToThePlayerOfAMovie() {
        val launcher = backend.track(Robolectric.buildActivity(LauncherActivity::class.java).setup()).get()
        launcher.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Later steps read the access token from loginData, so the test waits until the login has
        // stored it.
        idleUntil { AuthenticationManager.getInstance().loginData != null }

        // The tab: one row of the stand-in's categories.
        launcher.findViewById<View>(R.id.tv_video_library).requestFocus()
        fun fragment(tag: String) = launcher.supportFragmentManager.findFragmentByTag(tag)
        // as? yields null until a VideoLibraryFragment sits under that tag, so the condition is
        // false both before the fragment exists and while it has no rows.
        idleUntil { (fragment("VideoLibraryTag") as? VideoLibraryFragment)?.let { rows(it).isNotEmpty() } == true }
        val home = fragment("VideoLibraryTag") as VideoLibraryFragment
        // single() fails unless the tab shows exactly one row.
        val categoryRow = rows(home).single()
        assertEquals(launcher.getString(R.string.bbox_vod_categories), categoryRow.headerItem.name)
        val categories = items(categoryRow).map { it as VodCategoryUi }
        assertEquals(listOf("Movies", "Series", "Kids"), categories.map { it.vodCategory.name })

        // A category: one row per subcategory, from epgs/vod/subcategories/many.
        home.onItemViewClickedListener.onItemClicked(null, categories[0], null, categoryRow)
        // The category click adds a second VideoLibraryFragment under its own tag; the wait ends
        // when it holds both subcategory rows.
        idleUntil { (fragment("VideoLibraryCategoriesTag") as? VideoLibraryFragment)?.let { rows(it).size == 2 } == true }
        val movies = fragment("VideoLibraryCategoriesTag") as VideoLibraryFragment
        val (action, comedy) = rows(movies)
        assertEquals(listOf("Action", "Comedy"), listOf(action.headerItem.name, comedy.headerItem.name))
        // Compared as sets, so the order within the Action row is not checked.
        assertEquals(setOf("Mountain Rescue", "The Last Heist", "Summer Premiere"), items(action).map { (it as EPGVOD).title }.toSet())
        // Eight comedies: a "view all" card first, then the posters.
        val viewAll = items(comedy)[0] as Pair<*, *>
        // Index 0 is the Pair whose first is the Subcategory, id 102, and the eight posters follow
        // it, so the row holds nine items.
        assertEquals(102, (viewAll.first as Subcategory).id)
        assertEquals(9, items(comedy).size)

        // "View all": the subcategory's sort tabs, the first sorting by rating.
        movies.onItemViewClickedListener.onItemClicked(null, viewAll, null, comedy)
        // Waits until the fragment is resumed, not just added, so requireView below finds a view.
        idleUntil { fragment("VideoLibrarySubcategoriesTag")?.isResumed == true }
        val subcategory = fragment("VideoLibrarySubcategoriesTag") as SubcategoryFragment
        val tabs = subcategory.requireView().findViewById<TabLayout>(R.id.tabsBarLayout)
        // The tab texts must match the three sort strings in this order: most rated, alphabetical,
        // most recent.
        assertEquals(listOf(R.string.bbox_vod_sub_category_most_rated, R.string.bbox_vod_sub_category_alphabetical,
            R.string.bbox_vod_sub_category_most_recent).map { launcher.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The pager's pages are child fragments; the first resumed one is looked up afresh on each
        // call, since pages are added and removed as the pager moves.
        fun page() = subcategory.childFragmentManager.fragments.filterIsInstance<SubcategoryPagerFragment>().first { it.isResumed }
        // Once loaded, the first tab's page holds all eight comedies, and position 0 under the
        // rating sort is Office Hours.
        idleUntil { page().adapter.size() == 8 }
        val best = page().adapter.get(0) as EPGVOD
        assertEquals("Office Hours", best.title)

        // The movie opens VodActivity; Prepare gives the player the VOD stream with the token.
        page().onItemViewClickedListener.onItemClicked(null, best, null, null)
        // The intent is read without idling the looper, so the click must start VodActivity at
        // once.
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(VodActivity::class.java.name, started.component!!.className)
        // The movie travels as a Parcelable EPGVOD extra under KEY_CONTENT_EPG.
        assertEquals("Office Hours", (started.getParcelableExtra<EPGVOD>(KEY_CONTENT_EPG))!!.title)
        // The extra crosses a parcel on the way, as on a device.
        val parcel = Parcel.obtain()
        // The whole intent is written and read back from position 0, giving a copy whose extras
        // must be unparcelled again; setExtrasClassLoader lets that step find the app's EPGVOD
        // class.
        started.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val delivered = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(EPGVOD::class.java.classLoader) }
        parcel.recycle()
        val vod = backend.startVod(delivered)
        // actions(vod).single() fails unless the VOD screen offers exactly one action, the one
        // clicked.
        click(vod, actions(vod).single() as androidx.leanback.widget.Action)

        val player = player(vod)!!
        // The whole stream URL is compared, query included; the token is not part of it and
        // travels in the Authorization header checked next.
        assertEquals("https://play.media-portal.example/v1/playlists/vod/vod-office-1/playlist.m3u8?notoken=1",
            player.currentMediaItem!!.playbackProperties!!.uri.toString())
        val token = AuthenticationManager.getInstance().loginData.accessToken
        assertEquals("Bearer $token", streamHeaders(vod)["Authorization"])
        // That stream id is a playable title of the stand-in for this token.
        val (code, playlist) = backend.get("playlists/vod/vod-office-1/playlist.m3u8", token)
        assertEquals(200, code)
        assertTrue(playlist.startsWith("#EXTM3U"))
    }
}
