/*
 * Abstract Leanback browse screen whose subclasses supply the UI setup, category loading, icon
 * header presenters and the page fragment factory, all wired together in onActivityCreated. Header
 * rows get presenters by row type. Icon presenters are kept in a list so that main-menu header
 * transition events can be forwarded to them and so they can be notified on destroy. Opening and
 * closing the headers toggles the divider on the main fragment and sends a title to
 * onTitleChangedListener. The wrapped browse-frame focus listeners post to innerObserver when
 * focus leaves the headers, and onBack defers to the main fragment first.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.graphics.Rect
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.CustomBrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.FocusHighlightHelper
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.SectionRow
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.InvisibleDividerItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.TitleHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.BackStackFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.HeadersTransitionEvent

abstract class AbstractBrowseFragment :
    CustomBrowseSupportFragment(),
    DividerFragment,
    BackStackFragment{

    protected var rowTitle = ""
    /**
     * Becomes true after the first headers transition stops; until then onBack never reopens the
     * headers.
     */
    private var showHeadersOnBack = false

    /**
     * Receives Unit whenever focus search leaves the visible headers in the closing direction.
     */
    var innerObserver: MutableLiveData<Unit>? = null
    /**
     * Passed to getHeaderPresenter for each icon presenter created later; already created
     * presenters learn of changes through onMainMenuHeadersTransition instead.
     */
    var focused = true
    /**
     * Observed in onActivityCreated with this fragment as lifecycle owner, so it must be assigned
     * before that callback to have any effect.
     */
    var mainMenuHeadersTransitionObserver: MutableLiveData<HeadersTransitionEvent>? = null
    /**
     * Each time the selector reaches its fallback branch it adds a new entry; the list is emptied
     * in onDestroy.
     */
    private val iconPresenters = ArrayList<IconHeaderItemPresenter>()
    var onTitleChangedListener: ((String) -> Unit)? = null

    /**
     * Stored so that onCreateView can apply a visibility that was set before the view existed.
     */
    private var dividerVisibility = false

    protected var rowsAdapter = ArrayObjectAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        DividerFragment.setBackground(dividerVisibility, view, context)
        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The subclass UI setup runs before getCategories, so configuration precedes data loading.
        setupUi()

        getCategories()

        val backgroundManager = BackgroundManager.getInstance(activity)
        // The BackgroundManager instance belongs to the activity, so it is attached to the window
        // only when not already attached.
        if (!backgroundManager.isAttached && backgroundManager != null) {
            backgroundManager.attach(activity?.window)
        }

        // Every PageRow gets its main fragment from the subclass factory.
        mainFragmentRegistry.registerFragment(PageRow::class.java, getFragmentFactory())

        setHeaderPresenterSelector(object : PresenterSelector() {
            override fun getPresenter(item: Any): Presenter {
                // Section rows get a title presenter and divider rows an invisible one; any other
                // item is cast to Row and gets an icon presenter built with the current focused
                // flag.
                return when (item) {
                    is SectionRow -> {
                        TitleHeaderItemPresenter()
                    }
                    is DividerRow -> {
                        InvisibleDividerItemPresenter()
                    }
                    else -> {
                        val row = item as Row
                        getHeaderPresenter(row, focused).also { iconPresenters.add(it) }
                    }
                }
            }
        })

        // Observe main menu Headers transition flag
        mainMenuHeadersTransitionObserver?.observe(this, Observer {
            it?.let {
                // Example: an event with withHeaders true sets focused to false, so presenters
                // created afterward start unfocused.
                focused = !it.withHeaders
                for (presenter in iconPresenters) {
                    presenter.onMainMenuHeadersTransition(it.start, it.withHeaders)
                }
            }

        })

        // Routes the transition callbacks to the open hooks below so that subclasses can extend
        // them.
        setBrowseTransitionListener(object : BrowseSupportFragment.BrowseTransitionListener() {
            override fun onHeadersTransitionStart(withHeaders: Boolean) {
                this@AbstractBrowseFragment.onHeadersTransitionStart(withHeaders)
            }

            override fun onHeadersTransitionStop(withHeaders: Boolean) {
                this@AbstractBrowseFragment.onHeadersTransitionStop(withHeaders)
            }
        })

    }

    protected abstract fun setupUi()


    override fun onResume() {
        super.onResume()

        setOnSearchClickedListener(null)

        // Re-applied on every resume: the main fragment is not scaled, the header grid aligns to
        // its top edge with no offset percent, and header focus highlight runs without scaling.
        enableMainFragmentScaling(false)
        headersSupportFragment?.verticalGridView?.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE)
        headersSupportFragment?.verticalGridView?.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        headersSupportFragment?.bridgeAdapter?.let { FocusHighlightHelper.setupHeaderItemFocusHighlight(it, false) }

        animateHeadersIn()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Block descendant focus until shortly after the view is created
        (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Focus is blocked while the view is being set up and is released 100 ms later.
        view.postDelayed({
            (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        }, 100)

        val browseFrame = view.findViewById<View>(R.id.browse_frame) as? BrowseFrameLayout
        val previousChildFocusListener = browseFrame?.onChildFocusListener
        browseFrame?.setOnChildFocusListener(object : BrowseFrameLayout.OnChildFocusListener {
            override fun onRequestFocusInDescendants(
                direction: Int,
                previouslyFocusedRect: Rect?
            ): Boolean {
                // With headers hidden and no main fragment view, focus is reported as handled so
                // it does not move into empty content; otherwise the original listener decides,
                // and false is returned when there is none.
                return if (headersState == HEADERS_HIDDEN && (mainFragment == null || mainFragment?.view == null)) {
                    true
                } else {
                    previousChildFocusListener?.onRequestFocusInDescendants(
                        direction,
                        previouslyFocusedRect
                    ) ?: false
                }
            }

            // Passed through unchanged so the default child focus handling is kept.
            override fun onRequestChildFocus(child: View?, focused: View?) {
                previousChildFocusListener?.onRequestChildFocus(child, focused)
            }

        })
        val previousFocusSearchListener = browseFrame?.onFocusSearchListener
        browseFrame?.setOnFocusSearchListener { view, direction ->
            val closeHeaderKey = if (ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                View.FOCUS_RIGHT
            } else {
                View.FOCUS_LEFT
            }

            if (this@AbstractBrowseFragment.isShowingHeaders && direction == closeHeaderKey) {
                innerObserver?.value = Unit
            }
            // The original listener still picks the focus target, and its result is returned, or
            // null when there is no original listener.
            previousFocusSearchListener?.onFocusSearch(view, direction)
        }

        // Cleared after the same 100 ms delay used for unblocking focus.
        view.postDelayed({
            headersSupportFragment?.verticalGridView?.background = null
        }, 100)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every presenter handed out by the selector is notified before the list is cleared.
        for (iconPresenter in iconPresenters) {
            iconPresenter.onFragmentDestroy()
        }
        iconPresenters.clear()

    }

    // Headers transition animation
    private fun animateHeadersIn() {
        // The grid restarts from alpha 0 and fades to full over 150 ms on each resume.
        headersSupportFragment?.verticalGridView?.let {
            it.visibility = View.GONE
            it.alpha = 0f
            it.visibility = View.VISIBLE
            it.animate().alpha(1f)
                .setDuration(150) // Animation duration in milliseconds
                .setListener(null)
        }
    }

    override fun onBack(): Boolean {
        // Back is offered first to a main fragment that handles its own back stack; next, if the
        // headers are hidden and a transition has already stopped, they are reopened; otherwise
        // false lets the caller handle back.
        return if ((mainFragment as? BackStackFragment)?.onBack() == true) {
            true
        } else if (!isShowingHeaders && showHeadersOnBack) {
            startHeadersTransition(true)
            true
        } else {
            false
        }
    }

    override fun createEntranceTransition(): Any? {
        val inflater = TransitionInflater.from(context)
        return inflater.inflateTransition(R.transition.fade)
    }


    protected abstract fun getHeaderPresenter(item: Row, focused: Boolean): IconHeaderItemPresenter

    override fun getOpenMargin(): Int {
        return 1
    }

    protected abstract fun getFragmentFactory(): BrowseSupportFragment.FragmentFactory<Fragment>

    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        // Stores the flag as well as applying it, so a view created later receives the same
        // background.
        DividerFragment.setBackground(visible, view, context)
    }

    protected open fun onHeadersTransitionStart(withHeaders: Boolean) {
        val main = mainFragment
        // As the headers start to open, the main fragment shows its divider and the title is
        // cleared to an empty string.
        if (withHeaders) {
            if (main is DividerFragment) {
                main.setDividerVisibility(true)
            }
            onTitleChangedListener?.invoke("")
        }
    }

    protected open fun onHeadersTransitionStop(withHeaders: Boolean) {
        val main = mainFragment
        // Once the headers have closed, the divider is hidden; for example, rowTitle "Sports"
        // sends "/ Sports" to the listener.
        if (!withHeaders && main is DividerFragment) {
            main.setDividerVisibility(false)
        }
        if (!withHeaders) {
            onTitleChangedListener?.invoke("/ $rowTitle")
        }
        // Set after any transition stop, opening or closing, which enables reopening the headers
        // in onBack.
        showHeadersOnBack = true
    }

    protected abstract fun getCategories()

    /**
     * Default of null means no drawable for any position unless a subclass overrides it.
     */
    protected open fun getCategoryDrawableId(currentPosition: Int): Int? {
        return null
    }
}
