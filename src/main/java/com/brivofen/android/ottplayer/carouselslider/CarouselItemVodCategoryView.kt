/*
 * Inflates the VOD category carousel layout into itself and adds no behaviour beyond
 * ConstraintLayout.
 */
package com.brivofen.android.ottplayer.carouselslider

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivofen.android.ottplayer.R

class CarouselItemVodCategoryView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : ConstraintLayout(context, attributeSet) {

    init {
        inflate(context, R.layout.item_carousel_vod_category, this)
    }
}
