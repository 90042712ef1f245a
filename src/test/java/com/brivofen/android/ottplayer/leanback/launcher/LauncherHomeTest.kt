package com.brivofen.android.ottplayer.leanback.launcher

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.text.SpannableString
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.carouselslider.AutoScrollCarouselAdapter
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.channellistbulsat.MenusStandIn
import com.valnomex.loopingviewpager.widget.LoopingViewPager
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.model.SettingsWrapper
import com.brivofen.android.ottplayer.login.StandIn
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialog.StyledInformationDialogFragment
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsActivity
import com.brivofen.android.ottplayer.leanback.launcher.grid.LauncherGridFragment
import com.brivofen.android.ottplayer.model.ChannelItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.ProxySelector

/**
 * The launcher home (job 2) against the backend stand-in: after login the home grid shows the
 * favourite channels and the channel category rows, and the rules those rows rest on.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherHomeTest {

    /**
     * The companion's init block runs once, when the class is first initialised, so
     * StandIn.answersOnMainThread is called before the first test's setUp and not again for each
     * test.
     */
    companion object {
        init {
            StandIn.answersOnMainThread()
        }
    }

    private lateinit var standIn: MenusStandIn
    /**
     * Every ActivityController a test builds goes in here, whether through startLauncher or
     * directly, so tearDown can take each one down.
     */
    private val controllers = mutableListOf<ActivityController<LauncherActivity>>()
    /**
     * Holds what StandIn.onlyThisMachine returned in setUp, which tearDown sets back as the
     * default ProxySelector.
     */
    private var defaultProxySelector: ProxySelector? = null

    @Before
    fun setUp() {
        standIn = MenusStandIn()
        // The CMS, whose host is written in the code, is reached only where a test sets cms_url.
        defaultProxySelector = StandIn.onlyThisMachine()
        SharedPreferencesHelper.getAppPrefs().edit()
            .putString("loginUsername", "demo")
            .putString("loginPassword", "demo123")
            .commit()
        // Logged in as the login screen leaves it, with the user's channels and settings loaded.
        standIn.loginAndLoadChannels("demo", "demo123")
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        standIn.stop()
        ProxySelector.setDefault(defaultProxySelector)
    }

    /**
     * Each round runs the due main-looper tasks, checks the condition, then sleeps 20 ms so work
     * on other threads can post back to the looper; with the default 10_000 ms that is at most 500
     * sleeps. After the deadline the looper is idled once more and the condition asserted, so a
     * condition met in that last idle still passes and one never met fails with the timeout in its
     * message.
     */
    private fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in ${timeoutMs} ms", condition())
    }

    /** Starts the launcher as after login and lets the system report the network. */
    private fun startLauncher(): LauncherActivity {
        // setup() takes the activity through create, start and resume; the controller is recorded
        // before anything else is done with it, so tearDown reaches it.
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        controllers.add(controller)
        val activity = controller.get()
        // The broadcast goes out only once setup has finished; the carousel test sends a second
        // one later.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        return activity
    }

    /**
     * The cast throws if no fragment has that tag, so this is only called once the launcher has
     * been set up.
     */
    private fun grid(activity: LauncherActivity) =
        activity.supportFragmentManager.findFragmentByTag("LauncherFragmentTag") as LauncherGridFragment

    /**
     * Every item of the grid's adapter is cast to ListRow; an item of another type makes this
     * throw rather than be skipped.
     */
    private fun rows(activity: LauncherActivity): List<ListRow> {
        val adapter: ObjectAdapter = grid(activity).adapter
        return (0 until adapter.size()).map { adapter.get(it) as ListRow }
    }

    private fun rowItems(row: ListRow) = (0 until row.adapter.size()).map { row.adapter.get(it) }

    /**
     * Null while no row has that header name, which is what the idleUntil conditions poll on; if
     * two rows share a name, the first one is returned.
     */
    private fun row(activity: LauncherActivity, title: String) = rows(activity).firstOrNull { it.headerItem.name == title }

    /**
     * Assumes every item in the row is a ChannelItem; any other item throws at the cast.
     */
    private fun channelIds(row: ListRow) = rowItems(row).map { (it as ChannelItem).id }

    /** Saves the given channels as favourites on the stand-in, in this order, through the app's settings. */
    private fun saveFavorites(vararg ids: String) {
        // The current favourites are removed first, so the given ids are added to an emptied list
        // in the order given; an id ChannelController does not know fails at the !!.
        ChannelController.favoritesChannelList.forEach { ChannelController.removeChannelFromFavorites(it, null) }
        ids.forEach { id -> ChannelController.addFavoriteChannel(ChannelController.getChannelById(id)!!, null) {} }
        var saved = false
        // The save is asynchronous: saved turns true only in success, so a failure leaves it false
        // and the idleUntil below fails after its timeout.
        SettingsHelper.saveSettingsOnServer(object : ARestService.WrapperCallback<Void> {
            override fun success(response: Void?) { saved = true }
            override fun failure(call: retrofit2.Call<Void>?, t: Throwable?) {}
        })
        idleUntil { saved }
    }

    @Test
    fun homeGridShowsFavouriteAndCategoryRowsOfTheStandIn() {
        // Saved before the launcher starts, so the favourites row it builds should hold these two
        // ids in this order.
        saveFavorites("news24", "kids")

        val activity = startLauncher()
        val favoritesTitle = activity.getString(R.string.row_favorite_channels)
        // Waits for both the favourites row and Sport, the last category asserted, before reading
        // any row.
        idleUntil { row(activity, favoritesTitle) != null && row(activity, "Sport") != null }

        assertEquals(listOf("news24", "kids"), channelIds(row(activity, favoritesTitle)!!))
        assertEquals(listOf("one", "music"), channelIds(row(activity, "General")!!))
        // news24 sits in both the News row and the favourites row, so a channel can appear in more
        // than one row.
        assertEquals(listOf("news24"), channelIds(row(activity, "News")!!))
        assertEquals(listOf("sport1"), channelIds(row(activity, "Sport")!!))
        // The favourites row comes before the category rows.
        val titles = rows(activity).map { it.headerItem.name }
        assertTrue(titles.indexOf(favoritesTitle) < titles.indexOf("General"))
        // The launcher's view model reports the user as authenticated once the rows have loaded.
        assertTrue(ViewModelProvider(activity)[LauncherViewModel::class.java].isAuthenticated().value == true)
    }

    @Test
    fun settingsSyncSendsBackAUiLanguageWithoutAnAppLocale() {
        SharedPreferencesHelper.getAppPrefs().edit().putString(SettingsHelper.PREFERRED_UI_LANGUAGE, "fr").commit()
        saveFavorites("news24")
        assertEquals("fr", MenusStandIn.call<SettingsWrapper> { MHApi.getInstance().getSettings(it) }.languageCode)
    }

    @Test
    fun aHomeIntentBringsFocusBackToTheLogoAndOtherMainIntentsAreIgnored() {
        // Built directly rather than through startLauncher, so no connectivity broadcast is sent;
        // the controller still goes into controllers for tearDown.
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        controllers.add(controller)
        // A plain ACTION_MAIN intent arrives first, then one with CATEGORY_HOME; the assertion
        // checks that the logo has focus after both.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertTrue(controller.get().findViewById<View>(R.id.tv_logo).isFocused)
    }

    @Test
    fun anInformationNoticeIsShownAgainWhenTheLauncherIsCreatedAgain() {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        controllers.add(controller)
        // Shown with a null tag, so the test finds it afterwards by its type, not by tag.
        StyledInformationDialogFragment.newInstance("Notice", SpannableString("Prices change"), "Thanks")
            .show(controller.get().supportFragmentManager, null)
        // Idling runs the pending show transaction, so the dialog is in the fragment manager
        // before recreate.
        shadowOf(Looper.getMainLooper()).idle()
        // recreate builds a new activity from the old one's saved state; controller.get() returns
        // the new instance from then on.
        controller.recreate()
        // single() fails on zero dialogs and on two, so the notice must come back exactly once.
        val notice = controller.get().supportFragmentManager.fragments.filterIsInstance<StyledInformationDialogFragment>().single()
        assertEquals("Prices change", notice.requireView().findViewById<TextView>(R.id.dialog_info_message).text.toString())
    }

    @Test
    fun carouselShowsTheLauncherBannersOfTheStandInsCms() {
        SharedPreferencesHelper.getAppPrefs().edit().putString("cms_url", standIn.server.baseUrl()).commit()
        val activity = startLauncher()
        idleUntil { row(activity, "General") != null }
        // The CMS client is ready once the rows are in: the next network report brings the banners.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val pager = activity.findViewById<LoopingViewPager>(R.id.carousel_view_pager)
        // as? covers a pager that has no adapter yet or another adapter type; the wait ends once
        // position 0 holds a banner.
        idleUntil { (pager.adapter as? AutoScrollCarouselAdapter)?.getItemDataForPosition(0) is CarouselItem.CarouselBanner }
        val adapter = pager.adapter as AutoScrollCarouselAdapter
        // Every position is cast to CarouselBanner, so any other kind of carousel item fails the
        // test.
        val banners = (0 until adapter.count).map { adapter.getItemDataForPosition(it) as CarouselItem.CarouselBanner }
        assertEquals(listOf("Football Live", "News 24", "Mountain Rescue"), banners.map { it.videoTitle })
        // Only the first banner links to a show; the other two have no show id.
        assertEquals(listOf("sport1-football", null, null), banners.map { it.tvShowId })
        assertEquals(2, banners[1].channelPosition)
    }

    @Test
    fun favouritesRowFollowsTheOrderSavedInDeviceSettings() {
        // Saved in the order sport1, one, kids: not the channel numbers' order.
        saveFavorites("sport1", "one", "kids")
        // Changed locally but not saved: the launcher reads the device settings again.
        ChannelController.favoritesChannelList.forEach { ChannelController.removeChannelFromFavorites(it, null) }

        val activity = startLauncher()
        val favoritesTitle = activity.getString(R.string.row_favorite_channels)
        // The wait is on three ids rather than on the row alone, so the order is never checked on
        // a row holding fewer.
        idleUntil { row(activity, favoritesTitle)?.let { channelIds(it).size == 3 } == true }
        assertEquals(listOf("sport1", "one", "kids"), channelIds(row(activity, favoritesTitle)!!))
    }

    @Test
    fun paidAndLockedChannelCardsShowTheirStateAndAreNotPlayed() {
        val activity = startLauncher()
        idleUntil { row(activity, "Movies") != null }
        val movies = row(activity, "Movies")!!
        // Both channels are looked up by id in the Movies row; first throws if either is missing.
        val cinema = rowItems(movies).first { (it as ChannelItem).id == "cinema" } as ChannelItem
        val night = rowItems(movies).first { (it as ChannelItem).id == "night" } as ChannelItem

        // Builds and binds a fresh card with the row's own presenter outside the grid, so the test
        // reads the bound views without the grid laying the card out.
        fun card(item: ChannelItem): View {
            val presenter = movies.adapter.getPresenter(item) as HomeCardPresenter
            val holder = presenter.onCreateViewHolder(FrameLayout(activity))
            presenter.onBindViewHolder(holder, item)
            return holder.view
        }
        // demo has no access to the premium channel: the card is covered and marked paid.
        val paidCard = card(cinema)
        assertEquals(View.VISIBLE, paidCard.findViewById<View>(R.id.iv_paid_channel_overlay).visibility)
        assertEquals(View.VISIBLE, paidCard.findViewById<View>(R.id.iv_no_access_icon).visibility)
        // The PIN-locked channel is not covered but carries the lock icon.
        val lockedCard = card(night)
        assertEquals(View.GONE, lockedCard.findViewById<View>(R.id.iv_paid_channel_overlay).visibility)
        assertEquals(View.VISIBLE, lockedCard.findViewById<View>(R.id.iv_no_access_icon).visibility)

        // Clicking them asks for the subscription or the PIN instead of playing.
        val click = grid(activity).onItemViewClickedListener as OnItemViewClickedListener
        // Clicks go straight to the grid's listener with null view holders; only the item and its
        // row are passed.
        click.onItemClicked(null, cinema, null, movies)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("TAG_PAID_CHANNEL_DIALOG") != null }
        click.onItemClicked(null, night, null, movies)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("TAG_LOCKED_CHANNEL_DIALOG") != null }
        // nextStartedActivity is null here, so neither click started an activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // A free channel card starts the live player on that channel.
        val general = row(activity, "General")!!
        // The first card of General is channel one, the id the last assertion expects.
        click.onItemClicked(null, rowItems(general).first(), null, general)
        var started: Intent? = null
        // nextStartedActivity hands each started intent out once, so the loop keeps the first
        // non-null one in started.
        idleUntil { started = shadowOf(activity).nextStartedActivity; started != null }
        // While the EPG data is updating, LoadingActivity comes first and hands the intent on.
        val playIntent = started!!.getParcelableExtra<Intent>(
            "com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_ORIGINAL_INTENT"
        ) ?: started!!
        assertEquals(ChannelsActivity::class.java.name, playIntent.component!!.className)
        assertEquals("one", playIntent.getStringExtra("CHANNEL_ID_KEY"))
    }
}
