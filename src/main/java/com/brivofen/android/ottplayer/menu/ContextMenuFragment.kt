/*
 * Shows a Leanback context menu beside the selected channel's artwork and programme details.
 * onCreate gets a ContextMenuViewModel scoped to the activity. onCreateView subscribes to its menu
 * items, lets the preference fragment build its own frame, and moves the last child of main_frame
 * into a custom layout that adds a thumbnail and EPG titles. The adapter is built there before
 * createMenuItemsList is requested. onCreateAdapter hands that same adapter to the library, so
 * rows come from ContextMenuAdapter and clicks return to the view model through handleMenuAction.
 */
package com.brivofen.android.ottplayer.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.utils.loadImage

class ContextMenuFragment : LeanbackPreferenceFragmentCompat() {

    private lateinit var adapter: ContextMenuAdapter
    private lateinit var viewModel: ContextMenuViewModel

    /**
     * Each row click is forwarded unchanged to the shared view model, which decides what the
     * action does.
     */
    private val onMenuClickedListener: (ContextMenuAction) -> Unit =
        { action ->
            viewModel.handleMenuAction(action)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = LauncherViewModelFactory(requireActivity().application)
        viewModel =
            ViewModelProvider(requireActivity(), factory)[ContextMenuViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A null list is shown as an empty menu. LiveData delivers values only once this lifecycle
        // is started, which comes after onCreateView, where adapter is assigned.
        viewModel.menuItemsData.observe(this) { items ->
            adapter.setItems(items ?: listOf())
        }
        val preferenceCompatFrame = super.onCreateView(inflater, container, savedInstanceState)

        // taking low level reference to preference content fragment
        val contentFrame = preferenceCompatFrame?.let { frame ->
            val mainFrame = frame.findViewById<ViewGroup>(R.id.main_frame)
            // A missing main_frame or one with no children yields null, so the library's frame is
            // returned unchanged. With two children, for example, contentIndex is 2 and the child
            // at index 1 is taken.
            val contentIndex = (mainFrame?.childCount ?: 0).takeIf { it > 0 } ?: return@let null
            // The child is removed from its parent because a view can have only one parent before
            // it is added to the new layout.
            mainFrame.getChildAt(contentIndex - 1).also {
                mainFrame.removeViewAt(contentIndex - 1)
            }
        }
        contentFrame?.let { content ->
            val result =
                LayoutInflater.from(content.context).inflate(
                    R.layout.context_menu_fragment,
                    container,
                    false
                )
            result?.let {
                // The inflated layout's own main_frame receives the detached preference content,
                // placing the list next to the thumbnail and EPG views.
                result.findViewById<ViewGroup>(R.id.main_frame).addView(content)
                initThumbnail(result)
                initEpgDetails(result)
                // This runs after the adapter field is needed by nothing else yet; the adapter is
                // assigned first, then the view model is asked to publish the items it will
                // display.
                initContextMenuList()
                return result
            }
        }
        return preferenceCompatFrame
    }


    private fun initEpgDetails(root: View) {
        // A missing EPG gives blank title and subtitle texts.
        root.findViewById<TextView>(R.id.title).text =
            viewModel.observedEpg?.title ?: ""
        root.findViewById<TextView>(R.id.subtitle)
            .text = viewModel.observedEpg?.originalTitle ?: ""

    }

    private fun initThumbnail(root: View) {
        with(root) {
            val imageView = findViewById<ImageView>(R.id.static_thumb)
            val logoView = findViewById<ImageView>(com.bulsat.android.bbox.R.id.iv_inner_channel_logo)
            val thumb = findViewById<ImageView>(R.id.thumb)
            val isLive = viewModel.isEpgLive
            val isAdult = viewModel.observedChannel?.isAdult == true
            // A non-adult channel without a cover URL shows a programme thumbnail. A live EPG uses
            // getThumbForLive. An EPG whose stop, in seconds, multiplied by 1000 is before the
            // server time in milliseconds uses getThumbForVod. Any other case, such as a future
            // programme, shows card_next_cover.
            if (!isAdult && viewModel.observedChannel?.getCoverUrl() == null) {
                imageView.visibility = View.GONE
                thumb.visibility = View.VISIBLE
                val epg = viewModel.observedEpg
                if (epg != null && isLive) {
                    val thumbForLive = ChannelController.getThumbForLive(epg.chan_id, epg.start)
                    thumb.loadImage(requireContext(), R.drawable.no_info_cover, thumbForLive)
                } else if (epg != null && epg.stop * 1000 < ServerTimeHelper.getCurrentTime()) {
                    val thumbForVod = ChannelController.getThumbForVod(epg.chan_id, epg.start)
                    thumb.loadImage(requireContext(), R.drawable.no_info_cover, thumbForVod)

                } else {
                    thumb.loadImage(requireContext(), R.drawable.no_info_cover, R.drawable.card_next_cover)
                }
            }  else {
                // Adult channels and channels with a cover use the static image, falling back to
                // thumbnailUrl when getCoverUrl returns null.
                imageView.loadImage(
                    requireContext(),
                    R.drawable.no_info_cover,
                    viewModel.observedChannel?.getCoverUrl()
                        ?: viewModel.observedChannel?.thumbnailUrl
                )
                // The centred channel logo is loaded only for non-adult channels.
                if (!isAdult) {
                    ThumbnailLoadingHelper.loadCenterLogo(
                        logoView,
                        viewModel.observedChannel?.images
                    )
                }

                imageView.visibility = View.VISIBLE
                thumb.visibility = View.GONE
            }
        }

    }

    private fun initContextMenuList() {
        adapter = createAdapter()
        viewModel.createMenuItemsList()
    }

    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return adapter
    }

    private fun createAdapter(): ContextMenuAdapter {
        return ContextMenuAdapter(emptyList(), onMenuClickedListener)
    }

    /**
     * The preference screen stays empty because the rows come from the custom adapter, not from
     * Preference objects.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = preferenceManager.context
        preferenceScreen = preferenceManager.createPreferenceScreen(context)
    }
}
