/*
 * Each getter searches the receiver's subtree anew on every read and keeps no reference, so code
 * holding the root of main_title_view reaches its time, date and title text views through these
 * properties.
 */
package kotlinx.android.synthetic.main.main_title_view.view

import android.view.View
import android.widget.TextView
import com.brivofen.android.ottplayer.R

// The view properties that the kotlin-android-extensions plugin generated for layout
// main_title_view (the plugin is gone from Kotlin 2): each finds its view by id.

val View.timeTextView: TextView
    get() = findViewById(R.id.timeTextView)

val View.dateTextView: TextView
    get() = findViewById(R.id.dateTextView)

val View.titleTextView: TextView
    get() = findViewById(R.id.titleTextView)
