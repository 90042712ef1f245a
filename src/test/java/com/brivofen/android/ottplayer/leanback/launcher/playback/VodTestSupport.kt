/*
 * Runs VodActivity in Robolectric against a BackendServer started on a free port with the data
 * under stubs/backend-data. Building a VodBackend points base_url and the saved login at that
 * server. login() and subcategory() call the app's MHApi and run the main looper until their
 * callback has a result. startVod() builds and tracks an activity, then waits until its transport
 * controls show actions. stop() closes the tracked activities newest first, stops the server and
 * restores the proxy selector. The companion reads private fields of VodPlaybackFragment by
 * reflection, so tests can inspect its glue, player, actions and stream headers.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback

import android.content.Intent
import android.os.Looper
import androidx.leanback.widget.ArrayObjectAdapter
import org.robolectric.RuntimeEnvironment
import backendstub.BackendServer
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODListResponse
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.login.StandIn
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.HttpDataSource
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import retrofit2.Call
import java.io.File
import java.net.ProxySelector
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The stand-in backend for the VOD tests, with the hosts written in the code kept unreachable:
 * every request that is not for 127.0.0.1 goes to a closed local port, so it fails at once.
 */
class VodBackend {
    /**
     * Port 0 lets the server take any free port; apiBaseUrl() carries the port actually used.
     */
    val server: BackendServer = BackendServer.start(0, File("stubs/backend-data"))
    /**
     * Every activity started through track(), kept so that stop() can tear them down.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /**
     * The value onlyThisMachine returns; stop() makes it the process default again.
     */
    private val defaultProxySelector: ProxySelector? = StandIn.onlyThisMachine()

    init {
        StandIn.answersOnMainThread()
        // commit() writes synchronously, so base_url and the login are stored before any activity
        // or MHApi reads them.
        SharedPreferencesHelper.getAppPrefs().edit()
            .putString("base_url", server.apiBaseUrl())
            .putString("loginUsername", "demo")
            .putString("loginPassword", "demo123")
            .commit()
    }

    fun stop() {
        // Reversed, so later screens end before earlier ones. runCatching keeps one failing
        // teardown from skipping the rest and the server stop.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        ProxySelector.setDefault(defaultProxySelector)
    }

    fun <T : android.app.Activity> track(controller: ActivityController<T>): ActivityController<T> =
        controller.also { controllers.add(it) }

    /** Logs the demo user in through the app's REST layer, as the launcher does. */
    fun login() {
        // Initialises MHApi with the server's URL, so every later MHApi.getInstance() call reaches
        // this server.
        MHApi.init(server.apiBaseUrl(), true)
        var data: LoginDataWrapper? = null
        MHApi.getInstance().login(object : ARestService.WrapperCallback<LoginResponse> {
            override fun success(result: LoginResponse?) { data = LoginDataWrapper(result!!.data) }
            // A failure leaves data null, so the idleUntil below fails the test after its timeout.
            override fun failure(call: Call<LoginResponse>?, t: Throwable?) {}
        }, "demo", "demo123", false)
        idleUntil { data != null }
        // Stores the session in AuthenticationManager, so activities started afterwards see the
        // demo user as logged in.
        AuthenticationManager.getInstance().loginData = data
    }

    /** The titles of a VOD subcategory as the stand-in gives them to the app. */
    fun subcategory(category: Int, subcategory: Int): List<EPGVOD> {
        var items: List<EPGVOD>? = null
        MHApi.getInstance().getVodSubcategory(category.toString(), subcategory.toString(),
            object : ARestService.WrapperCallback<EPGVODListResponse> {
                override fun success(result: EPGVODListResponse?) { items = result!!.data }
                override fun failure(call: Call<EPGVODListResponse>?, t: Throwable?) {}
            })
        idleUntil { items != null }
        // idleUntil returns only once items has been set, and fails the test otherwise.
        return items!!
    }

    fun startVod(epg: EPGVOD): VodActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VodActivity::class.java)
            .putExtra(KEY_CONTENT_EPG, epg)
        return startVod(intent)
    }

    fun startVod(intent: Intent): VodActivity {
        // setup() drives the activity to resumed; tracking it lets stop() destroy it.
        val activity = track(Robolectric.buildActivity(VodActivity::class.java, intent).setup()).get()
        // The elvis binds before the comparison, so a missing controls row or adapter counts as 0
        // actions and the wait goes on.
        idleUntil { glue(activity).controlsRow?.primaryActionsAdapter?.size() ?: 0 > 0 }
        return activity
    }

    /** GETs a path of the stand-in with the given bearer token; gives the code and the body. */
    fun get(path: String, token: String): Pair<Int, String> {
        val c = URL(server.apiBaseUrl() + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        val code = c.responseCode
        // Bodies of codes 400 and above come from the error stream; a missing stream gives an
        // empty body.
        val body = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return code to body
    }

    companion object {
        /**
         * The timeout is wall-clock time. Each round advances the main looper by 20 ms, checks the
         * condition, then sleeps 10 ms so network threads can progress. After 10 000 ms there is
         * one last full idle, and then the assertion fails if the condition still does not hold.
         */
        fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (condition()) return
                Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("condition not met in $timeoutMs ms", condition())
        }

        /**
         * Walks from the object's class up through its superclasses, since the field may be
         * declared on a parent. error() fails once no class declares the name.
         */
        private fun field(obj: Any, name: String): Any? {
            var c: Class<*>? = obj.javaClass
            while (c != null) {
                // runCatching is inline, so this return leaves field() with the value. A
                // NoSuchFieldException is swallowed and the search moves on to the superclass.
                runCatching { return c!!.getDeclaredField(name).apply { isAccessible = true }.get(obj) }
                c = c.superclass
            }
            error("no field $name in ${obj.javaClass}")
        }

        fun fragment(activity: VodActivity) =
            activity.supportFragmentManager.fragments.first { it is VodPlaybackFragment } as VodPlaybackFragment

        fun glue(activity: VodActivity) = field(fragment(activity), "controlGlue") as VodControlGlue

        fun player(activity: VodActivity) = field(fragment(activity), "exoPlayer") as SimpleExoPlayer?

        /** The request headers of the fragment's HLS data source. */
        fun streamHeaders(activity: VodActivity): Map<String, String> {
            // Follows the private fields from the fragment's HLS media source factory down to its
            // HTTP data source factory.
            val hls = field(fragment(activity), "mediaSourceFactory")!!
            val dataSources = field(field(hls, "hlsDataSourceFactory")!!, "dataSourceFactory")!!
            val http = field(dataSources, "baseDataSourceFactory") as HttpDataSource.BaseFactory
            return http.defaultRequestProperties.snapshot
        }

        /** Clicks an action of the VOD controls as the transport row reports it. */
        fun click(activity: VodActivity, action: androidx.leanback.widget.Action) {
            // Invokes the transport row presenter's action listener directly, with no view
            // involved.
            glue(activity).playbackRowPresenter.let { it as androidx.leanback.widget.PlaybackTransportRowPresenter }
                .onActionClickedListener.onActionClicked(action)
        }

        fun actions(activity: VodActivity): List<Any> {
            // Copies the primary actions into a list in adapter order.
            val adapter = glue(activity).controlsRow.primaryActionsAdapter as ArrayObjectAdapter
            return (0 until adapter.size()).map { adapter.get(it) }
        }
    }
}
