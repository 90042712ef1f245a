/*
 * Runs a Leanback search screen that sends typed queries to the backend after a debounce and shows
 * the matches as one row of EPG cards. Clicking a card either plays it or hands it back through a
 * pending intent, depending on resultRequested. The top-level searchWord links the lifecycle
 * steps: onCreateView sets it from an "epgTitle" intent extra, onViewCreated uses it to prefill
 * the field and start a search, and onStop clears it. All delayed focus moves and searches share
 * searchHandler, so starting a new search also drops any pending focus move. cancelSearchListener
 * tracks the request that is in flight.
 */
package com.brivofen.android.ottplayer.search

import com.brivofen.android.ottplayer.leanback.channelsmenu.HEADER_TITLE
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchEditText
import androidx.lifecycle.Observer
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.rest.service.EPGService
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.utils.playEpg
import retrofit2.Call

/**
 * Implements search for epgs
 */
class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider,
    BrowseSupportFragment.MainFragmentAdapterProvider, DividerFragment {

    /**
     * Created lazily by getMainFragmentAdapter; onCreateView checks whether it has a fragmentHost.
     */
    private var mainFragmentAdapter: BrowseSupportFragment.MainFragmentAdapter<SearchFragment>? = null
    /**
     * Both search success and updateSearchQuery clear it before use, so it holds at most one
     * results ListRow.
     */
    internal val mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * Read only in onViewCreated, so it must be set before the view is created; when null,
     * CategoriesRowSelector is used.
     */
    var rowPresenterSelector: PresenterSelector? = null
    /**
     * When null, each successful search builds a new EpgCardPresenter.
     */
    var itemPresenter: Presenter? = null

    // flag to determine if a clicked EPG item is returned as the activity result instead of being played
    var resultRequested = false

    /**
     * Stored so that onCreateView can apply the divider background again when the view is
     * recreated.
     */
    private var dividerVisibility = false

    // handler used for delayed focus changes and debounced searches
    private val searchHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null only while a search request is in flight; both the success and failure callbacks
     * reset it to null.
     */
    internal var cancelSearchListener: EPGService.CancelSearchListener? = null

    /**
     * Assigned in onCreateView and used there to disable the editor for a short time.
     */
    private var searchTextEditor: SearchEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // start with an empty query on a fresh creation
        if (savedInstanceState == null) {
            setSearchQuery("", false)
        }

        // Registers this fragment so the library reads getResultsAdapter and sends query changes
        // and submits here.
        setSearchResultProvider(this)

        context?.let { context ->
            badgeDrawable = ContextCompat.getDrawable(context, R.drawable.ic_search_sm)
        }

        // Only EPG items react to a click; other items, or a click while detached from the
        // activity, do nothing.
        setOnItemViewClickedListener(OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            if (item is EPG) {
                activity?.let {
                    if (resultRequested) {
                        setActivityResultAndFinish(item)
                    } else {
                        playEpg(it, item.chan_id, item.start)
                    }
                }
            }
        })
    }

    /**
     * Set the return result for the activity and finish it.
     *
     * @param epg - clicked EPG item
     * @return - the activity whose result has been set
     */
    private fun setActivityResultAndFinish(epg: EPG): FragmentActivity? {
        // Returns null without finishing when the fragment is not attached.
        val activity = activity ?: return null
        // The extra is used only if it is a PendingIntent; if it is missing or of another type, no
        // result is sent but the activity still finishes.
        val pendingResult: PendingIntent? = activity.intent?.extras?.let {
            val pending =
                it["com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT"]
            if (pending is PendingIntent) {
                pending
            } else {
                null
            }
        }
        // If the pending intent has been cancelled, send throws PendingIntent.CanceledException
        // and finish is not reached.
        pendingResult?.send(
            context,
            Activity.RESULT_OK,
            Intent().putExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG", epg)
        )

        activity.finish()
        return activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        val searchBar = rootView?.findViewById<SearchBar>(R.id.lb_search_bar)

        searchTextEditor = rootView?.findViewById(R.id.lb_search_text_editor)

        // disable speech
        searchBar?.findViewById<View>(R.id.lb_search_bar_speech_orb)?.visibility = View.GONE

        // The passed title is wrapped in double quotes, so News becomes "News" with quotes. It is
        // stored in the shared searchWord, which onViewCreated then uses to prefill and search.
        activity?.let {
            val intent = it.intent
            if (intent != null) {
                val passedTitle = intent.getStringExtra("epgTitle")
                if (passedTitle != null) {
                    searchWord = "\"" + passedTitle + "\""
                    focusOnSearch()
                }
            }
        }

        // This applies only when the fragment is hosted by a BrowseSupportFragment and no word is
        // pending. The re-enable is posted on the editor, not on searchHandler, so loadQuery's
        // removeCallbacksAndMessages cannot cancel it.
        if (searchWord == null && mainFragmentAdapter?.fragmentHost != null) {
            // briefly disable the editor when there is no previous search word
            searchTextEditor?.isEnabled = false
            searchTextEditor?.postDelayed(
                {
                    searchTextEditor?.isEnabled = true
                }, 100
            )
        }

        // Reapplies the stored divider state to the new view.
        DividerFragment.setBackground(dividerVisibility, rootView, context)

        return rootView
    }

    /**
     * The observer follows this fragment's lifecycle and is attached only when the host is a
     * ChannelsMenuActivity.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // focus on the search when an up navigation key is released and there are results
        (activity as? ChannelsMenuActivity)?.keyEventObserver?.observe(
            this,
            Observer { keyEvent ->
                if (keyEvent?.action == KeyEvent.ACTION_UP && DPadKeyHelper.isUpNavigationEvent(keyEvent.keyCode) && hasResults()) {
                    focusOnSearch()
                }
            }
        )
    }

    override fun onStop() {
        super.onStop()
        // Clears the shared word so that a later view creation does not search for an old passed
        // title again.
        searchWord = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The rows fragment only exists after super.onViewCreated, so the selector is set here.
        rowsSupportFragment.presenterSelector = rowPresenterSelector ?: CategoriesRowSelector()

        val searchBar = view.findViewById<SearchBar>(R.id.lb_search_bar)
        val searchTextView = view.findViewById<SearchEditText>(R.id.lb_search_text_editor)

        // delay the focus on the results and hide the keyboard
        searchTextView.setOnEditorActionListener { v, actionId, event ->
            if (actionId == SEARCH_ACTION_CODE) {
                // Posted on searchHandler, so a loadQuery call made within the delay removes this
                // focus move before it runs.
                searchHandler.postDelayed({
                    focusOnResults()
                    hideNativeKeyboard()
                }, SEARCH_DELAY_MILLIS)
            }
            // Only the matching action is consumed; other editor actions fall through to default
            // handling.
            SEARCH_ACTION_CODE == actionId
        }

        // Copied into a local val because the top-level var can change, and the local allows a
        // smart cast.
        val capturedSearchWord = searchWord
        if (capturedSearchWord != null) {
            searchTextView?.setText(capturedSearchWord, TextView.BufferType.EDITABLE)
            loadQuery(capturedSearchWord, true)
        }
        searchBar.setSearchBarListener(object : SearchBar.SearchBarListener {
            override fun onKeyboardDismiss(query: String?) {
                // Runs 200 ms after dismissal; like other searchHandler posts, a new search
                // cancels it.
                searchHandler.postDelayed({
                    focusOnResults()
                }, 200)
            }

            override fun onSearchQueryChange(query: String?) {
                onQueryTextChange(query)
            }

            override fun onSearchQuerySubmit(query: String?) {
                // do nothing
            }
        })
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Null queries and queries of at least MIN_SEARCH_SYMBOLS only move focus, because
        // onQueryTextChange has already searched for them. Shorter queries are searched here
        // directly, with auto focus.
        if (query == null || query.length >= MIN_SEARCH_SYMBOLS) {
            focusOnResults()
        } else {
            loadQuery(query, true)
        }
        return true
    }

    private fun hideNativeKeyboard() {
        // A detached fragment with no context has no input method manager, so nothing is hidden.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return mRowsAdapter
    }

    override fun onQueryTextChange(query: String?): Boolean {
        // search starts once at least 3 symbols are provided
        if (query == null || query.length < MIN_SEARCH_SYMBOLS) {
            // For example, "ab" has length 2, so no search starts and the previous results stay
            // shown.
            return false
        }
        loadQuery(query)
        return true
    }

    fun hasResults(): Boolean {
        // True once any search has added its results row, even if that row is empty.
        return mRowsAdapter.size() > 0
    }

    fun updateSearchQuery(query: String) {
        val editText = view?.findViewById<View>(R.id.lb_search_text_editor)
        if (editText is TextView) {
            // The results are cleared only when the text actually changes, so setting the same
            // query keeps the current rows.
            if (editText.text.toString() != query) {
                mRowsAdapter.clear()
                editText.text = query
            }
        }
    }

    /**
     * The bar gets focus first, then the editor is made focusable and given focus.
     */
    fun focusOnSearch() {
        view?.findViewById<View>(R.id.lb_search_bar)?.requestFocus()
        val searchTextEditor = view?.findViewById<View>(R.id.lb_search_text_editor)
        searchTextEditor?.isFocusable = true
        searchTextEditor?.requestFocus()
    }

    fun focusOnResults() {
        // Does nothing if the rows grid view does not exist yet.
        rowsSupportFragment.verticalGridView?.requestFocus()
    }

    @SuppressLint("CheckResult")
    private fun loadQuery(query: String, autoFocusOnResult: Boolean = false) {
        // debounce the requests
        val searchDelay = SEARCH_DEBOUNCE_MILLIS

        // Removes every pending runnable on the handler, including focus posts, not only earlier
        // searches. For example, typing "new" and then "news" within 900 ms sends only "news".
        searchHandler.removeCallbacksAndMessages(null)

        // cancel any previous unfinished search
        cancelSearchListener?.onCancelSearch()

        searchHandler.postDelayed({
            // Keeps the listener returned by search so that the next loadQuery can cancel this
            // request.
            this.cancelSearchListener = MHApi.getInstance()
                .search(query, object : ARestService.WrapperCallback<EPGResponseNew> {
                    override fun success(epgsResponse: EPGResponseNew?) {
                        cancelSearchListener = null
                        // The response is dropped if the fragment has no context, and the old rows
                        // then stay in place.
                        context?.let { context ->
                            mRowsAdapter.clear()
                            val adapter = ArrayObjectAdapter(itemPresenter ?: EpgCardPresenter("categories", context))
                            val header = HeaderItem(HEADER_TITLE, getString(R.string.results))
                            // Given in seconds, to match the EPG start values it is compared with.
                            val currentTimeInSeconds = ServerTimeHelper.getCurrentTimeInSecconds()
                            val epgs = epgsResponse?.epgs ?: emptyList()
                            // keep only already started shows of channels that are not live only
                            val visibleChannels = ChannelController.getVisibleAndUnlockedChannelsShows(epgs)
                                .filter { epg ->
                                    (ChannelController.getChannelById(epg.chan_id)?.isLiveOnly != true) && epg.start <= currentTimeInSeconds
                                }
                            // If every show is filtered out, an empty results row is still added.
                            adapter.addAll(0, visibleChannels)
                            val listRow = ListRow(header, adapter)
                            mRowsAdapter.add(listRow)

                            val searchEditText = view?.findViewById<SearchEditText>(R.id.lb_search_text_editor)
                            val searchBar = view?.findViewById<SearchBar>(R.id.lb_search_bar)

                            // focus on results with a short delay
                            if (autoFocusOnResult) {
                                // Fires after 100 ms (500 / 5) and makes the bar and editor
                                // focusable again.
                                searchHandler.postDelayed({
                                    focusOnResults()
                                    searchEditText?.isFocusable = true
                                    searchBar?.isFocusable = true
                                }, SEARCH_DELAY_MILLIS / 5)
                            }
                        }
                    }

                    // On failure the previous results stay shown.
                    override fun failure(call: Call<EPGResponseNew>, t: Throwable) {
                        cancelSearchListener = null
                    }
                })
        }, searchDelay)
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        // Created on first call and reused afterwards, so every caller gets the same adapter.
        return (mainFragmentAdapter) ?: let {
            val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
            this.mainFragmentAdapter = mainFragmentAdapter
            mainFragmentAdapter
        }
    }

    /**
     * Stored so that a view created later applies the same background, and applied at once to the
     * current view if there is one.
     */
    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        DividerFragment.setBackground(visible, view, context)
    }
}

/**
 * Queries shorter than this are not searched while typing.
 */
private const val MIN_SEARCH_SYMBOLS = 3
private const val SEARCH_ACTION_CODE = 3
private const val SEARCH_DELAY_MILLIS = 500L
/**
 * Wait between the last query change and the request being sent.
 */
private const val SEARCH_DEBOUNCE_MILLIS = 900L
/**
 * Top-level, so it is shared by every SearchFragment instance in the process.
 */
internal var searchWord: String? = null
