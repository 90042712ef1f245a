/*
 * Shows the text details of one VOD movie in a Leanback row. The presenter inflates a description
 * layout, and its ViewHolder fills titles, info, rating, credits and language lines from the
 * EPGVOD passed to the constructor, not from the bound item. Binding also connects the holder to
 * two live sources: a PlaybackGlue callback that hides the info and rating views once the glue is
 * prepared, and a forever observer on the view-state LiveData that swaps the up and down arrows.
 * Unbinding detaches both, so each bind should be paired with an unbind before the next.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.Presenter
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodViewState
import com.brivofen.android.ottplayer.utils.getDescriptionInfo
import com.brivofen.android.ottplayer.utils.getDirector
import com.brivofen.android.ottplayer.utils.getRatingChecked
import com.brivofen.android.ottplayer.views.RatingView

class VodMovieDetailsDescriptionPresenter(
        private val epgvod: EPGVOD,
        private val glue: PlaybackGlue,
        private val vodViewState: LiveData<VodViewState>
) : Presenter() {

    /**
     * Holds the observer registered by the latest onBindViewHolder so onUnbindViewHolder can
     * remove that same instance; each new bind overwrites it.
     */
    private var stateObserver: Observer<VodViewState>? = null

    class ViewHolder(view: View) : Presenter.ViewHolder(view) {
        var originalTitle: TextView? = view.findViewById(R.id.vod_details_description_original_title)
        var title: TextView? = view.findViewById(R.id.vod_details_description_title)
        var info: TextView? = view.findViewById(R.id.vod_details_description_info)
        var ratingView: RatingView? = view.findViewById(R.id.vod_details_description_rating_view)
        var ratingNumerator: TextView? = view.findViewById(R.id.vod_details_description_rating_numerator)
        var ratingDenominator: TextView? = view.findViewById(R.id.vod_details_description_rating_denominator)
        var description: TextView? = view.findViewById(R.id.vod_details_description_text)
        var director: TextView? = view.findViewById(R.id.vod_details_description_director_stars)
        var actors: TextView? = view.findViewById(R.id.vod_details_description_actor_stars)
        var audio: TextView? = view.findViewById(R.id.vod_details_description_audio)
        var subtitles: TextView? = view.findViewById(R.id.vod_details_description_subs)
        var arrowUp: ImageView? = view.findViewById(R.id.vod_indicator_hide)
        var arrowDown: ImageView? = view.findViewById(R.id.vod_indicator_show)

        /**
         * Runs on each play-state change of the glue it was added to. When isPrepared is true, the
         * info line and the three rating views become GONE; otherwise they are VISIBLE, so they
         * show only before playback is prepared.
         */
        val playerCallback: PlaybackGlue.PlayerCallback = object : PlaybackGlue.PlayerCallback() {
            override fun onPlayStateChanged(glue: PlaybackGlue) {
                glue.let {
                    info?.visibility = if (it.isPrepared) View.GONE else View.VISIBLE
                    ratingView?.visibility = if (it.isPrepared) View.GONE else View.VISIBLE
                    ratingNumerator?.visibility = if (it.isPrepared) View.GONE else View.VISIBLE
                    ratingDenominator?.visibility = if (it.isPrepared) View.GONE else View.VISIBLE
                }
            }
        }

        fun bind(epgvod: EPGVOD) {
            originalTitle?.text = epgvod.originalTitle
            title?.text = epgvod.title
            // Newlines are removed rather than replaced with spaces, so the lines of fullText are
            // joined directly together.
            description?.text = epgvod.fullText.replace("\n", "")
            info?.text = epgvod.getDescriptionInfo()

            val rating = epgvod.getRatingChecked()
            // The star rating is only pushed to the view while it is visible; the numerator text
            // below is updated either way.
            if (ratingView?.visibility == View.VISIBLE) {
                ratingView?.setRating(rating)
            }
            ratingNumerator?.text = epgvod.getRatingChecked().toString()

            // The director and actors rows hide themselves for null or blank values. Actors are
            // joined with a comma and a space, so listOf("A", "B") becomes "A, B".
            setTextOrVisibilityGone(director, epgvod.getDirector(), R.string.bbox_vod_director_info_template)
            setTextOrVisibilityGone(actors, epgvod.actors?.joinToString(", "), R.string.bbox_vod_actors_info_template)

            // A null or empty value falls back to the missing-text resource, so this code never
            // hides the audio or subtitles row.
            val audioString = epgvod.audioLanguages
                    ?.takeIf { it.isNotEmpty() }
                    ?: view.context.getString(R.string.bbox_vod_missing)
            audio?.text = audio?.context?.getString(R.string.bbox_vod_audio_info_template, audioString)

            val subtitlesString = epgvod.subtitlesLanguages
                    ?.takeIf { it.isNotEmpty() }
                    ?: view.context.getString(R.string.bbox_vod_missing)
            subtitles?.text = subtitles?.context?.getString(R.string.bbox_vod_subtitles_info_template, subtitlesString)
        }

        /**
         * EXPANDED shows the up arrow and hides the down arrow; any other state, including null,
         * does the opposite.
         */
        fun stateChanged(it: VodViewState?) {
            if (it == VodViewState.EXPANDED) {
                arrowUp?.visibility = View.VISIBLE
                arrowDown?.visibility = View.GONE
            } else {
                arrowUp?.visibility = View.GONE
                arrowDown?.visibility = View.VISIBLE
            }
        }

        /**
         * Formats value into the template string resource and shows the view. For null, empty or
         * whitespace-only values it hides the view instead, without clearing its old text.
         */
        private fun setTextOrVisibilityGone(target: TextView?, value: String?, template: Int) {
            if (value.isNullOrBlank()) {
                target?.visibility = View.GONE
            } else {
                target?.text = target?.context?.getString(template, value)
                target?.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.vod_details_description_movies, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // If the holder is of another type, the bind does nothing, so neither the callback nor the
        // observer is registered.
        viewHolder as? ViewHolder ?: return

        glue.addPlayerCallback(viewHolder.playerCallback)

        viewHolder.bind(epgvod)

        // observeForever is not tied to a lifecycle, so the observer stays active until
        // onUnbindViewHolder removes it. If the LiveData already holds a value, it is delivered at
        // once, which sets the arrows at bind time.
        stateObserver = Observer<VodViewState> { viewHolder.stateChanged(it) }.also {
            vodViewState.observeForever(it)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        viewHolder as? ViewHolder ?: return

        glue.removePlayerCallback(viewHolder.playerCallback)

        // Only the observer from the latest bind is removed, because the field keeps a single
        // reference.
        stateObserver?.let {
            vodViewState.removeObserver(it)
        }
    }
}
