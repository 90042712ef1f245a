/*
 * A horizontal compound view that shows a rating on a five-star scale, using star images inflated
 * from a layout. Initialisation inflates that layout into the view itself and collects the stars,
 * left to right, into a list. setRating first resets every star to empty and then fills the stars
 * from the left. A rating outside 0 to the star count hides the view, and a rating of exactly 0
 * leaves every star empty.
 */
package com.brivofen.android.ottplayer.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R

import java.math.BigDecimal
import java.math.RoundingMode

class RatingView(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val firstStar: ImageView
    private val secondStar: ImageView
    private val thirdStar: ImageView
    private val fourthStar: ImageView
    private val fifthStar: ImageView

    /**
     * The stars in display order. The list size is the upper bound that setRating accepts, and
     * indexing by the whole-star count relies on this order.
     */
    private val starList: List<ImageView>

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.view_rating, this, true)

        firstStar = root.findViewById(R.id.start_first)
        secondStar = root.findViewById(R.id.start_second)
        thirdStar = root.findViewById(R.id.start_third)
        fourthStar = root.findViewById(R.id.start_fourth)
        fifthStar = root.findViewById(R.id.start_fifth)

        starList = listOf(
            firstStar,
            secondStar,
            thirdStar,
            fourthStar,
            fifthStar
        )

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setRating(value: Double) {
        // Exactly 5.0 is accepted, while any negative value or any value above the star count
        // hides the whole view.
        if (value < 0 || value > starList.size) {
            visibility = GONE
            return
        }

        visibility = VISIBLE

        val fullStar = ContextCompat.getDrawable(context, R.drawable.ic_star_white_png)
        val emptyStar = ContextCompat.getDrawable(context, R.drawable.ic_star_grey_png)
        val halfStar = ContextCompat.getDrawable(context, R.drawable.ic_half_half_star_png)
        var wholeStarsCount: Int
        var lastStarState: Drawable?

        starList.forEach { it.setImageDrawable(emptyStar) }

        if (value == NO_RATING) return

        var amountAfterPoint = 0.0

        // Round to two decimals, then split into whole stars and the remaining fraction
        BigDecimal(value)
            .setScale(FRACTION_SIGNS, RoundingMode.HALF_UP)
            .run {
                // For 3.456, rounding to two decimals gives 3.46, which means three full stars and
                // a remainder of 0.46.
                wholeStarsCount = toInt()
                amountAfterPoint = this.subtract(BigDecimal(wholeStarsCount)).toDouble()
            }

        val wholeStars: List<ImageView> = starList.subList(0, wholeStarsCount)

        wholeStars.forEach { it.setImageDrawable(fullStar) }

        // Only the single star after the whole ones can be partial. At 5.0 there is no sixth star,
        // so this step is skipped.
        if (wholeStarsCount < starList.size) {
            // A remainder from 0.3 to 0.79 draws a half star, 0.8 to 0.99 draws a full star, and
            // anything below 0.3 leaves the star empty. For example, 3.46 makes the fourth star
            // half and 3.85 makes it full.
            lastStarState =
                if (amountAfterPoint in LOW_BOUND_HALF_STAR..HIGH_BOUND_HALF_STAR)
                    halfStar
                else if (amountAfterPoint in LOW_BOUND_WHOLE_STAR..HIGH_BOUND_WHOLE_STAR)
                    fullStar
                else
                    emptyStar

            starList[wholeStarsCount].setImageDrawable(lastStarState)
        }
    }

    companion object {
        private const val NO_RATING = 0.0
        /**
         * Decimal places kept before the value is split, so 0.795 rounds to 0.80 and falls in the
         * full-star range.
         */
        private const val FRACTION_SIGNS = 2
        private const val LOW_BOUND_HALF_STAR = 0.3
        private const val HIGH_BOUND_HALF_STAR = 0.79
        private const val LOW_BOUND_WHOLE_STAR = 0.8
        private const val HIGH_BOUND_WHOLE_STAR = 0.99
    }
}
