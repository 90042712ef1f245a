/*
 * Shows details of the currently playing EPG programme in a Leanback row, taking its data from the
 * shared ChannelsPlaybackViewModel rather than from the bound item. On bind, the presenter
 * registers two forever-observers on the view model: one for the playing EPG and one for the
 * screen state. Each observer forwards its value to the ChannelViewHolder. bind fills the
 * always-visible header fields. The screen state decides whether the description, actors and
 * directors area is shown and where the state guideline sits. The observers stay registered until
 * onUnbindViewHolder removes them.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter

import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.leanback.widget.Presenter
import androidx.lifecycle.Observer
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Person
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsPlaybackViewModel
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums.ChannelsPlayerState
import com.brivofen.android.ottplayer.utils.DateUtils
import com.brivofen.android.ottplayer.utils.isHD
import com.brivofen.android.ottplayer.utils.isVisible
import com.brivofen.android.ottplayer.utils.setTextOrHide
import com.brivofen.android.ottplayer.utils.showOrHide
import java.util.concurrent.TimeUnit

/**
 * The view model is shared with the rest of the playback screen, and it is the only source of EPG
 * and state data used here.
 */
class ChannelDescriptionPresenter(private val viewModel : ChannelsPlaybackViewModel) : Presenter() {
    /**
     * Both observer fields hold the instances passed to observeForever, so that onUnbindViewHolder
     * can remove exactly those instances.
     */
    private var epgObserver: Observer<EPG?>? = null
    private var stateObserver : Observer<ChannelsPlayerState>? = null
    /**
     * Main-thread handler used only to delay the collapse work for the HIDDEN state.
     */
    private val handler : Handler = Handler(Looper.getMainLooper())

    companion object {
        // Used as the fade-in length of the description and as the delay before collapsing for the
        // HIDDEN state.
        const val ANIMATION_DURATION = 350L
        // Joins several actor or director names into one line, for example "A, B".
        const val ACTORS_AND_DIRECTORS_SEPARATOR = ", "
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val view = LayoutInflater
            .from(parent?.context)
            .inflate(R.layout.channels_description, parent, false)

        return ChannelViewHolder(view)
    }

    /**
     * The item argument is not read; the holder is filled from viewModel.playingEpg and
     * viewModel.screenState instead.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val epg = viewModel.playingEpg.value
        val currentViewHolder = viewHolder as? ChannelViewHolder

        // Null EPG values are ignored, so the views keep showing the last programme.
        epgObserver = Observer<EPG?> {
            if (it != null) {
                currentViewHolder?.bind(it)
            }
        }

        stateObserver = Observer {
            currentViewHolder?.stateChanged(it)
        }

        // observeForever is not tied to a lifecycle, so these registrations last until
        // onUnbindViewHolder removes them.
        epgObserver?.let { viewModel.playingEpg.observeForever(it) }
        stateObserver?.let { viewModel.screenState.observeForever(it) }

        // Fills the views right away from the value read before registration.
        epg?.let {
            (viewHolder as? ChannelViewHolder)?.bind(it)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        epgObserver?.let {
            viewModel.playingEpg.removeObserver(it)
        }

        stateObserver?.let {
            viewModel.screenState.removeObserver(it)
        }

        epgObserver = null
    }

    /**
     * Inner class so it can reach the presenter's viewModel and handler.
     */
    inner class ChannelViewHolder(view: View) : ViewHolder(view) {
        private val title: TextView = view.findViewById(com.bulsat.android.bbox.R.id.tv_title)
        private val subtitle: TextView = view.findViewById(R.id.tv_subtitle)
        private val dayOfWeek: TextView = view.findViewById(R.id.tv_day_of_week)
        private val dayOfMonth: TextView = view.findViewById(R.id.tv_day_of_month)
        private val start: TextView = view.findViewById(R.id.tv_start)
        private val end: TextView = view.findViewById(R.id.tv_end)
        private val year: TextView = view.findViewById(R.id.tv_year)
        private val country: TextView = view.findViewById(R.id.tv_country)
        private val majorCategory: TextView = view.findViewById(R.id.tv_major_category)
        private val subcategoryOne: TextView = view.findViewById(R.id.tv_subcategory_1)
        private val subcategoryTwo: TextView = view.findViewById(R.id.tv_subcategory_2)
        private val duration: TextView = view.findViewById(com.bulsat.android.bbox.R.id.tv_duration)
        private val hd: TextView = view.findViewById(R.id.tv_hd)
        private val contentRating: TextView = view.findViewById(R.id.tv_content_rating)
        private val yellowStar: ImageView = view.findViewById(R.id.tv_yellow_star)
        private val movieRating: TextView = view.findViewById(R.id.tv_movie_rating)
        private val maxRating: TextView = view.findViewById(R.id.tv_max_rating)
        private val description: TextView = view.findViewById(R.id.tv_description)
        private val actorsAndDirectorsContainer : ConstraintLayout = view.findViewById(R.id.cl_actors_and_director)
        private val directorLabel: TextView = actorsAndDirectorsContainer.findViewById(R.id.tv_director_label)
        private val directorValue: TextView = actorsAndDirectorsContainer.findViewById(R.id.tv_director_value)
        private val actorsLabel: TextView = actorsAndDirectorsContainer.findViewById(R.id.tv_actors_label)
        private val actorsValue: TextView = actorsAndDirectorsContainer.findViewById(R.id.tv_actors_value)
        private val dot2: View = view.findViewById(R.id.dot2)
        private val categoryDot1 : View = view.findViewById(R.id.category_dot1)
        private val categoryDot2 : View = view.findViewById(R.id.category_dot2)
        private val stateGuideline: Guideline = view.findViewById(R.id.screen_state_guideline)
        private val countryYearSeparator : View = view.findViewById(R.id.country_year_separator)
        /**
         * Guideline start used for the collapsed layout in the INITIAL and HIDDEN states.
         */
        private val offset : Float = view.resources.getDimension(R.dimen.guideline_offset)
        /**
         * Fades the description from transparent to opaque over ANIMATION_DURATION. It is created
         * once per holder and restarted on every EXPANDED state.
         */
        private val alphaAnimation : ObjectAnimator = ObjectAnimator.ofFloat(description, "alpha", 0f, 1f).apply {
            duration = ANIMATION_DURATION
        }
        /**
         * Guideline start used when the expanded description fits on a single line.
         */
        private val oneLineOffset : Float = view.resources.getDimension(R.dimen.guideline_one_line_offset)

        fun bind(epg: EPG) {
            // The channel found by the EPG's chan_id decides whether the HD badge is shown.
            val channel = ChannelController.getChannelItemByID(epg.chan_id)

            title.text = epg.originalTitle
            subtitle.text = epg.title
            hd.showOrHide(channel.isHD())

            setYearAndCountry(epg)
            setMovieRating(epg)
            setCategories(epg)
            setTime(epg)
            setDuration(epg)
            setAgeRestriction(epg)

            // Applies the current state again, so a new programme that arrives while the screen is
            // EXPANDED gets its description and cast filled in too.
            val state = viewModel.screenState.value
            if (state != null) {
                addOrHideAdditionalInformationBasedOnState(state)
            }
        }

        fun stateChanged(state : ChannelsPlayerState) {
            addOrHideAdditionalInformationBasedOnState(state)
        }

        /**
         * Hides every part of the additional-information area, including the container, which
         * setActorsAndDirectors can only show.
         */
        private fun hideDescription() {
            description.showOrHide(false)
            actorsAndDirectorsContainer.showOrHide(false)
            actorsLabel.showOrHide(false)
            actorsValue.showOrHide(false)
            directorValue.showOrHide(false)
            directorLabel.showOrHide(false)
        }

        /**
         * INITIAL collapses at once. HIDDEN collapses after ANIMATION_DURATION. EXPANDED fills and
         * fades in the description. Any other state leaves the views as they are.
         */
        private fun addOrHideAdditionalInformationBasedOnState(state : ChannelsPlayerState) {
            when(state) {
                ChannelsPlayerState.INITIAL -> {
                    stateGuideline.setGuidelineBegin(offset.toInt())
                    hideDescription()
                }
                ChannelsPlayerState.HIDDEN -> {
                    // The collapse runs 350 ms after the HIDDEN state arrives, on the main looper.
                    handler.postDelayed({
                        stateGuideline.setGuidelineBegin(offset.toInt())
                        hideDescription()
                    }, ANIMATION_DURATION)
                }
                ChannelsPlayerState.EXPANDED -> {
                    // Nothing happens when no programme is playing yet.
                    viewModel.playingEpg.value?.let { epg ->
                        setDescription(epg)
                        setActorsAndDirectors(epg)
                        // Posted so that lineCount is read after the new text has been laid out;
                        // before layout it can still reflect the old text.
                        description.post {
                            // One line moves the guideline to oneLineOffset. Two or more lines
                            // move it to 0, which leaves the most room for the text.
                            if(description.lineCount == 1) {
                                stateGuideline.setGuidelineBegin(oneLineOffset.toInt())
                            } else {
                                stateGuideline.setGuidelineBegin(0)
                            }
                        }
                        alphaAnimation.start()
                    }
                }
                else -> {/* NO-OP */}
            }
        }

        private fun setActorsAndDirectors(epg: EPG) {
            setActors(epg)
            setDirectors(epg)

            // The container is shown when either label ends up visible. It is never hidden here.
            if(actorsLabel.isVisible() || directorLabel.isVisible()) {
                actorsAndDirectorsContainer.showOrHide(true)
            }
        }

        private fun setAgeRestriction(epg : EPG) {
            // A "0" value is treated the same as a missing one, so no rating badge is shown.
            if (epg.ageRestriction.isNullOrEmpty() || epg.ageRestriction == "0") {
                contentRating.showOrHide(false)
            } else {
                contentRating.setTextOrHide(contentRating.resources.getString(R.string.pg_format, epg.ageRestriction))
            }
        }

        private fun setYearAndCountry(epg: EPG) {
            // Country and year are shown only together. If either is null or empty, both are
            // hidden along with their separators.
            if (epg.country.isNullOrEmpty() || epg.year.isNullOrEmpty()) {
                country.showOrHide(false)
                year.showOrHide(false)
                dot2.showOrHide(false)
                countryYearSeparator.showOrHide(false)
            } else {
                country.setTextOrHide(getFirstCountry(epg))
                year.setTextOrHide(epg.year)
                dot2.showOrHide(true)
                countryYearSeparator.showOrHide(true)
            }
        }

        private fun setDuration(epg: EPG) {
            // start and stop are multiplied by 1000, so they are treated as seconds. For start
            // 1000 and stop 6300, totalMillis is 5300000, hours is 1 and minutes is 88 - 60 = 28.
            val totalMillis = (epg.stop * 1000) - (epg.start * 1000)
            val hours = TimeUnit.MILLISECONDS.toHours(totalMillis)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(totalMillis) - (60 * hours)

            // A programme shorter than one minute, or one whose stop is not after its start, hides
            // the duration.
            if (hours == 0L && minutes == 0L) {
                duration.showOrHide(false)
            } else {
                duration.setTextOrHide(getFormattedDuration(hours, minutes))
            }
        }

        /**
         * Picks one of three formats. 1 h 28 min uses hours-and-minutes, 0 h 45 min uses minutes
         * only, and 2 h 0 min uses hours only. The empty fallback is reached only when both are
         * zero, and setDuration never passes that case.
         */
        private fun getFormattedDuration(hours : Long, minutes : Long) : String {
            return when {
                hours >= 1 && minutes >= 1 -> {
                    view.resources.getString(R.string.bbox_duration_hours_and_minutes_format, hours, minutes)
                }
                hours == 0L && minutes > 0L -> {
                    view.resources.getString(R.string.bbox_duration_minutes_format, minutes)
                }
                minutes == 0L && hours > 0L -> {
                    view.resources.getString(R.string.bbox_duration_hours_format, hours)
                }
                else -> ""
            }
        }

        /**
         * Returns the display name of the first country only.
         */
        private fun getFirstCountry(epg : EPG) : String {
            // Only the first entry of the country list is used; null or an empty list gives "".
            return getCountry(epg.country?.firstOrNull())
        }

        /**
         * Maps country codes and names to display names. Unknown values are returned unchanged,
         * and null becomes "".
         */
        private fun getCountry(country : String?): String {
            if (country == null) return ""

            return when (country) {
                "SU" -> "СССР"
                "USA" -> "САЩ"
                "Velika Britanija" -> "Великобритания"
                "I", "Italija" -> "Италия"
                "MEX " -> "Мексико"
                "RUS" -> "Русия"
                "BUL" -> "България"
                "CHN" -> "Китай"
                "FIN" -> "Финландия"
                "NL" -> "Нидерландия"
                "IRL" -> "Ирландия"
                "CDN" -> "Канада"
                "F" -> "Франция"
                "DK" -> "Дания"
                "TRK" -> "Турция"
                "BRS" -> "Беларус"
                "COR" -> "Корея"
                "UA" -> "Украйна"
                "CS" -> "Чехословакия"
                "A" -> "Австрия"
                "CH" -> "Швейцария"
                "D" -> "Германия"
                "J" -> "Япония"
                "E" -> "Испания"
                "PHI" -> "Филипини"
                "LUX" -> "Люксембург"
                "CZ" -> "Чехия"
                "GB" -> "Великобритания"
                "AUS" -> "Австралия"
                "PUR" -> "Пуерто Рико"
                "HK" -> "Хонгконг"
                else -> country
            }
        }

        /**
         * The day-of-week and day-of-month labels come from the start time only, even when the
         * programme ends on another day.
         */
        private fun setTime(epg: EPG) {
            val startMillis = epg.start * 1000
            val endMillis = epg.stop * 1000

            start.text = DateUtils.formatDate(startMillis, "HH:mm")
            end.text = DateUtils.formatDate(endMillis, "HH:mm")
            dayOfWeek.text = DateUtils.formatDate(startMillis, "EEEE")
            dayOfMonth.text = DateUtils.formatDate(startMillis, "dd MMMM")
        }

        private fun setCategories(epg: EPG) {
            majorCategory.setTextOrHide(epg.major_category)
            // minorCategories wins whenever it is non-null, even if it is empty. In that case no
            // subcategories are shown, even when categories has entries.
            val categories = epg.minorCategories ?: epg.categories

            val firstCategory = categories?.firstOrNull()
            val secondCategory = categories?.getOrNull(1)

            // Each dot is tied to its category slot. With one category, the first dot shows and
            // the second is hidden.
            categoryDot1.showOrHide(!firstCategory.isNullOrEmpty())
            categoryDot2.showOrHide(!secondCategory.isNullOrEmpty())

            subcategoryOne.setTextOrHide(firstCategory)
            subcategoryTwo.setTextOrHide(secondCategory)
        }

        private fun setMovieRating(epg: EPG) {
            val rating = epg.rating?.overall

            // A rating of 0.0 is treated as no rating, so the star, value and maximum are all
            // hidden.
            yellowStar.showOrHide(rating != null && rating != 0.0)
            maxRating.showOrHide(rating != null && rating != 0.0)
            movieRating.showOrHide(rating != null && rating != 0.0)
            // The text is set even when the views are hidden.
            movieRating.text = rating?.toString() ?: ""
        }

        private fun setDirectors(epg: EPG) {
            val directors = getDirectors(epg.persons)
            // getDirectors returns null when there are no persons and "" when none of them is a
            // director. Both cases hide the director row.
            if(directors.isNullOrEmpty()) {
                directorValue.showOrHide(false)
                directorLabel.showOrHide(false)
            } else {
                directorValue.setTextOrHide(directors)
                directorLabel.showOrHide(true)
            }
        }

        /**
         * Matches the function "director" ignoring case, so "Director" and "DIRECTOR" both count,
         * and joins the names with ACTORS_AND_DIRECTORS_SEPARATOR.
         */
        private fun getDirectors(persons : List<Person>?) : String? {
            return persons?.filter { person ->
                person.function.equals("director", true)
            }?.joinToString(separator = ACTORS_AND_DIRECTORS_SEPARATOR) { person ->
                person.name
            }
        }

        private fun setDescription(epg: EPG) {
            // shortSummary is used only when shortText is null or empty.
            val text = 
                if(epg.shortText.isNullOrEmpty()) epg.shortSummary
                else epg.shortText

            // Line breaks are removed, so the text wraps only at the view's width; this is what
            // the lineCount check in the EXPANDED branch measures.
            description.setTextOrHide(text?.replace("\n", ""))
        }

        private fun setActors(epg : EPG) {
            val actors = getActorsString(epg.actors)

            actorsValue.setTextOrHide(actors)
            // An empty actor list gives "", which hides the label just like a missing list does.
            actorsLabel.showOrHide(!actors.isNullOrEmpty())

            // When the director row is not visible, the actors label's top margin is set to 0,
            // keeping its other margins, and a new layout is requested.
            if(!directorLabel.isVisible()) {
                (actorsLabel.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.setMargins(it.leftMargin, 0, it.rightMargin, it.bottomMargin)
                }
                actorsLabel.requestLayout()
            }
        }

        /**
         * The lambda returns each name unchanged, so this is a plain join with
         * ACTORS_AND_DIRECTORS_SEPARATOR; a null list stays null.
         */
        private fun getActorsString(actors : List<String>?) : String? = actors?.joinToString(ACTORS_AND_DIRECTORS_SEPARATOR) { actor ->
            actor
        }
    }
}
