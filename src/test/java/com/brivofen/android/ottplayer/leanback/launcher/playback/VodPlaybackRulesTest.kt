/*
 * Checks three rules of VOD playback by running VodActivity in Robolectric against a local
 * BackendServer. A title that is not yet valid offers only a coming-soon action. A series plays
 * its first episode, or the one chosen from its season rows. Seek thumbnails lie every ten seconds
 * of the title. Each test gets a new VodBackend that logs the demo user in before any title is
 * fetched, and tearDown closes the started activities and the server. The tests read the
 * fragment's private glue and player through VodBackend's companion helpers, and they tell what
 * plays by the stream id taken from the media URI.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback

import android.view.View
import android.widget.TextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.actions
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.click
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.fragment
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.glue
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.idleUntil
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.player
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.ComingSoonAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.PrepareAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.SeasonsAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * The rules VOD playback rests on, with titles of the stand-in: coming soon, which episode of a
 * series plays, and the positions of the seek thumbnails.
 */
@RunWith(RobolectricTestRunner::class)
class VodPlaybackRulesTest {

    private lateinit var backend: VodBackend

    @Before
    fun setUp() {
        backend = VodBackend()
        // Must run before title() or startVod: login calls MHApi.init, and subcategory goes
        // through that same MHApi instance.
        backend.login()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * first throws NoSuchElementException when no title in the subcategory has this exact name, so
     * renamed data fails the test here.
     */
    private fun title(category: Int, sub: Int, title: String): EPGVOD =
        backend.subcategory(category, sub).first { it.title == title }

    /**
     * Takes the second-to-last path segment of the playing item's URI. For a URI whose last two
     * segments are vod-harbour-s1e1 and a file name, this gives vod-harbour-s1e1. It is null while
     * there is no player or no media item.
     */
    private fun streamId(activity: VodActivity): String? =
        player(activity)?.currentMediaItem?.playbackProperties?.uri?.pathSegments?.let { it[it.size - 2] }

    @Test
    fun aTitleNotYetAvailableOffersItsDateInsteadOfPlayback() {
        val premiere = title(1, 101, "Summer Premiere")
        val activity = backend.startVod(premiere)

        val actions = actions(activity)
        assertEquals(1, actions.size)
        val comingSoon = actions[0] as ComingSoonAction
        // validFrom is in seconds, so it is turned into milliseconds before FormatterHelper
        // formats it as a month date. The expected label fills coming_soon_format with that date.
        val date = FormatterHelper.getMonthFormat(TimeUnit.SECONDS.toMillis(premiere.epgs[0].validFrom))
        assertEquals(activity.getString(R.string.coming_soon_format, date), comingSoon.getLabel(0))
        // The glue is flagged as well, not only the action list.
        assertTrue(glue(activity).isComingSoon)

        // An available movie offers playback, and nothing is prepared before it is chosen.
        val available = backend.startVod(title(1, 101, "Mountain Rescue"))
        assertTrue(actions(available).single() is PrepareAction)
        assertFalse(glue(available).isComingSoon)
        // The player already exists (!!), but no media item is set until Prepare is clicked.
        assertNull(player(available)!!.currentMediaItem)
    }

    @Test
    fun aSeriesPlaysItsFirstEpisodeOrTheChosenOne() {
        val activity = backend.startVod(title(2, 201, "Harbour Lights"))
        val actions = actions(activity)
        // For a series, Prepare comes first and Seasons comes second.
        assertTrue(actions[0] is PrepareAction)
        assertTrue(actions[1] is SeasonsAction)

        // The details say which episode Prepare plays: season 1, episode 1.
        val root = fragment(activity).requireView()
        // The details are filled after the activity is up, so the test waits until the season
        // field has text.
        idleUntil { root.findViewById<TextView>(R.id.vod_details_season_value)?.text?.isNotEmpty() == true }
        assertEquals("1", root.findViewById<TextView>(R.id.vod_details_season_value).text.toString())
        assertEquals("1", root.findViewById<TextView>(R.id.vod_details_episode_value).text.toString())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.vod_details_episode_value).visibility)

        // Goes through the transport row presenter's click listener, as a remote click would.
        click(activity, actions[0] as PrepareAction)
        assertEquals("vod-harbour-s1e1", streamId(activity))

        // The season rows list the episodes by season; choosing one plays that episode.
        val episodes = fragment(activity).childFragmentManager.fragments
            .first { it is RowsSupportFragment && it.id == R.id.episodesContainer } as RowsSupportFragment
        // The episodes adapter holds one ListRow per season, whose header name is the formatted
        // season label.
        val rows = (0 until episodes.adapter.size()).map { episodes.adapter.get(it) as ListRow }
        assertEquals(listOf(activity.getString(R.string.bbox_vod_season, "1"), activity.getString(R.string.bbox_vod_season, "2")),
            rows.map { it.headerItem.name })
        val seasonOne = (0 until rows[0].adapter.size()).map { rows[0].adapter.get(it) as EPGVOD }
        assertEquals(listOf("1", "2", "3"), seasonOne.map { it.numeration.episodeNumber })
        // Choosing the third episode of season one; the listener gets null view holders and uses
        // only the item and the row.
        episodes.onItemViewClickedListener.onItemClicked(null, seasonOne[2], null, rows[0])
        // The switch to the chosen episode finishes after the click returns, so the stream id is
        // polled.
        idleUntil { streamId(activity) == "vod-harbour-s1e3" }
    }

    @Test
    fun seekThumbnailsLieEveryTenSecondsOfTheTitle() {
        val activity = backend.startVod(title(1, 102, "Apple Pie"))
        // No seek provider exists until Prepare has been clicked.
        assertNull(glue(activity).seekProvider)
        click(activity, actions(activity).single() as PrepareAction)

        // 1:30:00 is 5400 s: 540 positions, from 0 to 5390 s, in milliseconds.
        val positions = glue(activity).seekProvider!!.seekPositions
        // 5400 s / 10 s = 540 positions; index i holds i × 10 000 ms, so the last one, index 539,
        // is 5 390 000 ms.
        assertEquals(540, positions.size)
        assertEquals(0L, positions.first())
        assertEquals(10_000L, positions[1])
        assertEquals(5_390_000L, positions.last())

        // A duration shorter than one interval has no positions.
        assertNull(VodPlaybackSeekDataProviderImpl(fragment(activity), "unused", 10, 9).seekPositions)
    }
}
