package kotlinx.android.synthetic.main.item_play.view

import android.view.View
import android.widget.ImageView
import com.brivofen.android.ottplayer.R

/**
 * The view property of layout item_play that the Kotlin Android Extensions plugin generated (gone
 * from Kotlin 2): finds the view by its id.
 */
val View.playImageView: ImageView
    get() = findViewById(R.id.playImageView)
