/*
 * Checks SubcategoryViewModel's three sorted LiveData streams against subcategory 102 of
 * VodBackend, without any UI. One observer per SortOrder is attached before a single
 * fetchAllItemsBySubcategory call. idleUntil then runs until every stream has delivered all eight
 * titles, and each list is compared with a fixed order.
 */
package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodBackend.Companion.idleUntil
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories.SubcategoryViewModel.SortOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The three tabs of a subcategory sort the stand-in's titles as SubcategoryViewModel sorts them:
 * best rated first (unrated last), by title, newest first.
 */
@RunWith(RobolectricTestRunner::class)
class SubcategorySortTest {

    private lateinit var backend: VodBackend

    @Before
    fun setUp() {
        backend = VodBackend()
        // Logs in before the view model is created, so the fetch below runs with login data in
        // place.
        backend.login()
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun eachTabSortsTheSubcategoryItsOwnWay() {
        val viewModel = SubcategoryViewModel()
        // Each SortOrder gets its own captured titles variable; the map keeps a reader lambda per
        // order, because the variable itself is local to each associateWith call.
        val lists = SortOrder.values().associateWith { order ->
            var titles: List<String>? = null
            // observeForever needs no lifecycle owner. Every delivery replaces titles with the
            // latest list, so only the last emission counts.
            viewModel.getAllSubcategoryItems(order).observeForever { items -> titles = items.map(EPGVOD::getTitle) }
            val read: () -> List<String>? = { titles }
            read
        }
        // One fetch feeds all three observed streams; 102 is the comedy subcategory id seen in
        // VideoLibraryJobTest.
        viewModel.fetchAllItemsBySubcategory(1, 102)
        // The wait ends only when every order has exactly eight titles. A stream that stays empty
        // or short runs into idleUntil's timeout.
        idleUntil { lists.values.all { it()?.size == 8 } }

        assertEquals(listOf("Office Hours", "Best Man", "Dinner Party", "Wedding Season", "Road Trip Home",
            "Zebra Crossing", "Apple Pie", "Family Trip"), lists.getValue(SortOrder.RATING)())
        // Plain title order: the leading letters run A, B, D, F, O, R, W, Z.
        assertEquals(listOf("Apple Pie", "Best Man", "Dinner Party", "Family Trip", "Office Hours",
            "Road Trip Home", "Wedding Season", "Zebra Crossing"), lists.getValue(SortOrder.TITLE)())
        assertEquals(listOf("Zebra Crossing", "Dinner Party", "Wedding Season", "Office Hours", "Apple Pie",
            "Road Trip Home", "Best Man", "Family Trip"), lists.getValue(SortOrder.RECENCY)())
    }
}
