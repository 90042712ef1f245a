/*
 * Presents the description panel for a VOD series in a Leanback details screen. It shows the
 * title, rating, credits and audio and subtitle languages, plus a nested rows fragment that lists
 * the currently valid episodes grouped by season. The presenter keeps the series, playback glue,
 * fragment manager and view-state LiveData passed to its constructor. onBindViewHolder registers a
 * glue callback, swaps the episodes fragment into its container, binds the series, wires episode
 * click and selection, and starts observing view state; onUnbindViewHolder removes the callback
 * and the observer.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.launcher.playback.EpgReloadListener
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodViewState
import com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.VodEpisodeListRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.VodEpisodePosterPresenter
import com.brivofen.android.ottplayer.utils.getDescriptionInfo
import com.brivofen.android.ottplayer.utils.getDirector
import com.brivofen.android.ottplayer.utils.getRatingChecked
import com.brivofen.android.ottplayer.utils.setVisibilityAnimated
import com.brivofen.android.ottplayer.utils.showOrHide
import com.brivofen.android.ottplayer.views.RatingView
import kotlin.comparisons.nullsLast

/**
 * Binds the epgvod given at construction rather than the item argument, so every bound row shows
 * the same series.
 */
class VodSeriesDetailsDescriptionPresenter(epgvod: EPGVOD, glue: PlaybackGlue, fragmentManager: FragmentManager, vodViewState: LiveData<VodViewState>, epgReloadListener: EpgReloadListener, showSeasonsActionHint: Boolean) : Presenter() {
    /**
     * Holds the observer made by the latest onBindViewHolder so that onUnbindViewHolder can detach
     * it from vodViewState.
     */
    private var stateObserver: Observer<VodViewState>? = null
    private val glue: PlaybackGlue
    private val fragmentManager: FragmentManager
    /**
     * One fragment per presenter; it is replaced into R.id.episodesContainer and gets a fresh
     * adapter on each bind.
     */
    private val episodesFragment = RowsSupportFragment()
    private val vodViewState: LiveData<VodViewState>
    private val epgReloadListener: EpgReloadListener
    private val epgvod: EPGVOD
    private val showSeasonsActionHint: Boolean

    /**
     * Looks up its child views once in init. The prepared-state callback and the arrow toggle then
     * change only those cached views.
     */
    class ViewHolder(view: View) : Presenter.ViewHolder(view) {
        var originalTitle: TextView?
        var title: TextView?
        var info: TextView?
        var ratingView: RatingView?
        var ratingNumerator: TextView?
        var ratingDenominator: TextView?
        var description: TextView?
        var director: TextView?
        var actors: TextView?
        var audio: TextView?
        var subtitles: TextView?
        var arrowUp: ImageView?
        var arrowDown: ImageView?
        var playDueEpisodeInfo: LinearLayout? = null
        var seasonsActionHint: TextView? = null
        var seasonDue: TextView? = null
        private val seasonLabel: TextView
        var episodeDue: TextView? = null
        private val episodeLabel: TextView
        private val prepareActionHintSeparator: TextView
        /**
         * Copied from the presenter in onCreateViewHolder; it decides whether seasonsActionHint is
         * shown on bind and whether the prepared-state callback animates it.
         */
        var showSeasonsActionHint = true
        /**
         * Sets hint visibility, then the text fields, then builds the season rows, which also fill
         * in the prepare hint.
         */
        fun bind(epgvod: EPGVOD, episodesFragment: RowsSupportFragment) {
            seasonsActionHint?.let { it.showOrHide(showSeasonsActionHint) }
            bind(epgvod)
            setupSeasonList(epgvod, episodesFragment)
        }

        /**
         * Also called for a selected episode; it overwrites only the text and rating fields and
         * leaves the season rows untouched.
         */
        fun bind(epgvod: EPGVOD) {
            originalTitle?.text = epgvod.getOriginalTitle()
            title?.text = epgvod.getTitle()
            // Line breaks are dropped, not replaced by spaces, so "a\nb" shows as "ab".
            description?.text = epgvod.getFullText().replace("\n", "")
            info?.text = epgvod.getDescriptionInfo()
            val ratingChecked = epgvod.getRatingChecked()
            // The star view is updated only while visible, but the numerator below is always
            // updated.
            if (ratingView?.visibility == View.VISIBLE) {
                ratingView?.setRating(ratingChecked)
            }
            ratingNumerator?.text = epgvod.getRatingChecked().toString()
            setTextOrVisibilityGone(director, epgvod.getDirector(), R.string.bbox_vod_director_info_template)
            setTextOrVisibilityGone(actors, epgvod.getActors()?.joinToString(", "), R.string.bbox_vod_actors_info_template)
            // ifEmpty turns an empty string into null, so both empty and missing languages fall
            // back to the bbox_vod_missing text.
            val audioLanguages = epgvod.getAudioLanguages()?.ifEmpty { null } ?: view.context.getString(R.string.bbox_vod_missing)
            audio?.text = audio?.context?.getString(R.string.bbox_vod_audio_info_template, audioLanguages)
            val subtitlesLanguages = epgvod.getSubtitlesLanguages()?.ifEmpty { null } ?: view.context.getString(R.string.bbox_vod_missing)
            subtitles?.text = subtitles?.context?.getString(R.string.bbox_vod_subtitles_info_template, subtitlesLanguages)
        }

        /**
         * Any state other than EXPANDED, null included, shows the down arrow and hides the up
         * arrow.
         */
        fun stateChanged(state: VodViewState?) {
            if (state == VodViewState.EXPANDED) {
                arrowUp?.visibility = View.VISIBLE
                arrowDown?.visibility = View.GONE
            } else {
                arrowUp?.visibility = View.GONE
                arrowDown?.visibility = View.VISIBLE
            }
        }

        /**
         * Null or blank values such as "   " hide the view; otherwise the value is formatted into
         * the template and the view is shown.
         */
        private fun setTextOrVisibilityGone(target: TextView?, value: String?, template: Int) {
            if (value == null || value.isBlank()) {
                target?.visibility = View.GONE
            } else {
                target?.text = target?.context?.getString(template, value)
                target?.visibility = View.VISIBLE
            }
        }

        private fun setupSeasonList(epgvod: EPGVOD, episodesFragment: RowsSupportFragment) {
            val currentTimeInSeconds = ServerTimeHelper.getCurrentTimeInSecconds()
            val epgs = epgvod.getEpgs()
            // Only episodes whose validity window contains the current server time
            val seasonEpisodes = epgs.filter { currentTimeInSeconds <= it.getValid() && it.getValidFrom() <= currentTimeInSeconds }
            // Keyed by season number; the null key collects episodes whose season is missing or
            // not an integer.
            val episodesPerSeason: MutableMap<Int?, MutableList<EPGVOD>?> = mutableMapOf()
            seasonEpisodes.forEach { episode ->
                val seasonNumber = try {
                    episode.getNumeration().seasonNumber?.toInt()
                } catch (e: Exception) {
                    null
                }
                // getOrPut always yields a non-null list here, so every valid episode is added.
                episodesPerSeason.getOrPut(seasonNumber) {
                    mutableListOf()
                }?.add(episode)
            }
            // Seasons go ascending with the null key last, e.g. keys {2, null, 1} become 1, 2,
            // null.
            val sortedEpisodesPerSeason = episodesPerSeason.toSortedMap(nullsLast())
            val mainRowAdapter = ArrayObjectAdapter(VodEpisodeListRowPresenter())

            var firstSeasonNumber: String? = null
            var firstEpisodeNumber: String? = null
            sortedEpisodesPerSeason.keys.forEach { seasonNumber ->
                val episodes = sortedEpisodesPerSeason.get(seasonNumber)
                // Episode numbers are compared as integers, and missing or unparseable ones become
                // null through the caught exception and sort last, e.g. "10", "2", "x" become 2,
                // 10, x.
                val sortedEpisodes = episodes?.sortedWith(Comparator { o1, o2 ->
                    val oEpisodeNumber = try {
                        o1.getNumeration()?.episodeNumber?.toInt()!!
                    } catch (e: Exception) {
                        null
                    }

                    val oEpisodeNumber2 = try {
                        o2.getNumeration()?.episodeNumber?.toInt()!!
                    } catch (e: Exception) {
                        null
                    }

                    nullsLast<Int>().compare(oEpisodeNumber, oEpisodeNumber2)
                })

                // Set once, from the lowest season key; a null key gives "", which is still
                // non-null and so is never overwritten.
                if (firstSeasonNumber == null) {
                    firstSeasonNumber = seasonNumber?.toString().orEmpty()
                }
                // Taken from the first episode of that first season; a non-numeric or missing
                // number gives "" and ends the search as well.
                if (firstEpisodeNumber == null) {
                    firstEpisodeNumber = try {
                        sortedEpisodes?.get(0)?.getNumeration()?.episodeNumber?.toInt()!!.toString()
                    } catch (e: Exception) {
                        ""
                    }
                }
                val episodeRowAdapter = ArrayObjectAdapter(VodEpisodePosterPresenter())
                // A null DiffCallback makes setItems replace the row contents wholesale.
                episodeRowAdapter.setItems(sortedEpisodes, null)
                // The season number is used as the header text; the null group gets a generic
                // unknown-season label.
                val seasonLabel = if (seasonNumber != null) {
                    view.context.getString(R.string.bbox_vod_season, seasonNumber.toString())
                } else {
                    view.context.getString(R.string.bbox_vod_season_unknown)
                }
                val seasonHeader = HeaderItem(seasonLabel)
                mainRowAdapter.add(ListRow(seasonHeader, episodeRowAdapter))
            }
            // Replaces any rows from an earlier bind with the freshly built seasons.
            episodesFragment.setAdapter(mainRowAdapter)
            setPrepareActionHint(firstSeasonNumber, firstEpisodeNumber)
        }

        /**
         * Chooses among four layouts. Hidden parts use INVISIBLE rather than GONE, so the hint
         * keeps its width, and hidden value fields get the placeholder "1".
         */
        private fun setPrepareActionHint(season: String?, episode: String?) {
            val hasSeason = !season.isNullOrEmpty()
            val hasEpisode = !episode.isNullOrEmpty()
            if (hasSeason && hasEpisode) {
                seasonDue?.text = season
                seasonDue?.visibility = View.VISIBLE
                seasonLabel.visibility = View.VISIBLE
                episodeDue?.text = episode
                episodeDue?.visibility = View.VISIBLE
                episodeLabel.visibility = View.VISIBLE
                prepareActionHintSeparator.visibility = View.VISIBLE
            } else if (hasSeason) {
                seasonDue?.text = season
                seasonDue?.visibility = View.VISIBLE
                seasonLabel.visibility = View.VISIBLE
                episodeDue?.text = "1"
                episodeDue?.visibility = View.INVISIBLE
                episodeLabel.visibility = View.INVISIBLE
                prepareActionHintSeparator.visibility = View.INVISIBLE
            } else if (hasEpisode) {
                seasonDue?.text = episode
                seasonDue?.visibility = View.VISIBLE
                seasonLabel.text = view.resources.getString(R.string.bbox_vod_episode_label)
                seasonLabel.visibility = View.VISIBLE
                episodeDue?.text = "1"
                episodeDue?.visibility = View.INVISIBLE
                episodeLabel.text = view.resources.getString(R.string.bbox_vod_season_label)
                episodeLabel.visibility = View.INVISIBLE
                prepareActionHintSeparator.visibility = View.INVISIBLE
            } else {
                seasonDue?.text = "1"
                seasonDue?.visibility = View.INVISIBLE
                seasonLabel.visibility = View.INVISIBLE
                episodeDue?.text = "1"
                episodeDue?.visibility = View.INVISIBLE
                episodeLabel.visibility = View.INVISIBLE
                prepareActionHintSeparator.visibility = View.INVISIBLE
            }
        }

        /**
         * Fades the info, rating, play-info and optional seasons-hint views out once the glue is
         * prepared and back in when it is not. It is added in onBindViewHolder and removed in
         * onUnbindViewHolder.
         */
        val playerCallback: PlaybackGlue.PlayerCallback = object : PlaybackGlue.PlayerCallback() {
            override fun onPreparedStateChanged(glue: PlaybackGlue) {
                val vis: Int
                val anim: Int
                if (glue.isPrepared()) {
                    vis = View.GONE
                    anim = R.animator.vod_fade_out
                } else {
                    vis = View.VISIBLE
                    anim = R.animator.vod_fade_in
                }
                info?.let { it.setVisibilityAnimated(vis, anim) }
                ratingView?.let { it.setVisibilityAnimated(vis, anim) }
                ratingNumerator?.let { it.setVisibilityAnimated(vis, anim) }
                ratingDenominator?.let { it.setVisibilityAnimated(vis, anim) }
                playDueEpisodeInfo?.let { it.setVisibilityAnimated(vis, anim) }
                // Without this check a hint hidden on bind would be faded back in.
                if (showSeasonsActionHint) {
                    seasonsActionHint?.let { it.setVisibilityAnimated(vis, anim) }
                }
            }
        }

        /**
         * seasonLabel, episodeLabel and the separator are non-null types, so the inflated layout
         * must contain those ids.
         */
        init {
            originalTitle = view.findViewById(R.id.vod_details_description_original_title)
            title = view.findViewById(R.id.vod_details_description_title)
            info = view.findViewById(R.id.vod_details_description_info)
            ratingView = view.findViewById(R.id.vod_details_description_rating_view)
            ratingNumerator = view.findViewById(R.id.vod_details_description_rating_numerator)
            ratingDenominator = view.findViewById(R.id.vod_details_description_rating_denominator)
            description = view.findViewById(R.id.vod_details_description_text)
            director = view.findViewById(R.id.vod_details_description_director_stars)
            actors = view.findViewById(R.id.vod_details_description_actor_stars)
            audio = view.findViewById(R.id.vod_details_description_audio)
            subtitles = view.findViewById(R.id.vod_details_description_subs)
            arrowUp = view.findViewById(R.id.vod_indicator_hide)
            arrowDown = view.findViewById(R.id.vod_indicator_show)

            playDueEpisodeInfo = view.findViewById(R.id.play_container_info)
            seasonsActionHint = view.findViewById(R.id.vod_details_hint_seasons)
            seasonDue = view.findViewById(R.id.vod_details_season_value)
            seasonLabel = view.findViewById(R.id.vod_details_season_label)
            episodeDue = view.findViewById(R.id.vod_details_episode_value)
            episodeLabel = view.findViewById(R.id.vod_details_episode_label)
            prepareActionHintSeparator = view.findViewById(R.id.vod_details_hint_prepare_separator)
        }
    }

    /**
     * Copies the constructor arguments into the fields used by bind and unbind.
     */
    init {
        this.epgvod = epgvod
        this.glue = glue
        this.fragmentManager = fragmentManager
        this.vodViewState = vodViewState
        this.epgReloadListener = epgReloadListener
        this.showSeasonsActionHint = showSeasonsActionHint
    }

    /**
     * Copies the hint flag into the holder before any bind reads it.
     */
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.vod_details_description_series, parent, false)
        return ViewHolder(view).apply {
            this.showSeasonsActionHint = this@VodSeriesDetailsDescriptionPresenter.showSeasonsActionHint
        }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Holders of any other type are ignored.
        val singleItemViewHolder = viewHolder as? ViewHolder ?: return
        glue.addPlayerCallback(singleItemViewHolder.playerCallback)

        // commit schedules the transaction rather than running it at once; the adapter set during
        // bind belongs to this same fragment instance.
        fragmentManager.beginTransaction()
                .replace(R.id.episodesContainer, episodesFragment)
                .commit()

        singleItemViewHolder.bind(epgvod, episodesFragment)
        // Clicking an episode hands it to the reload listener; other item types do nothing.
        episodesFragment.setOnItemViewClickedListener { _, item, _, _ -> if (item is EPGVOD) { epgReloadListener.onEpgSelected(item) } }
        // Selecting an episode rebinds the description fields to it without rebuilding the season
        // rows.
        episodesFragment.setOnItemViewSelectedListener { _, item, _, _ -> if (item is EPGVOD) { singleItemViewHolder.bind(item) } }

        // observeForever is not tied to a lifecycle, so the observer stays attached until
        // onUnbindViewHolder removes it; if a value is already set it is delivered at once, which
        // sets the arrows.
        stateObserver = Observer<VodViewState> {
            singleItemViewHolder.stateChanged(it)
        }
        stateObserver?.let { vodViewState.observeForever(it) }
    }

    /**
     * Detaches only the observer stored by the latest bind.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val singleItemViewHolder = viewHolder as? ViewHolder ?: return
        glue.removePlayerCallback(singleItemViewHolder.playerCallback)
        stateObserver?.let { vodViewState.removeObserver(it) }
    }
}
