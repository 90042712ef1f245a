/*
 * Base view for a change-credentials form that has a title, an image, input fields and one submit
 * button. Subclasses provide the texts, the image, the field setup, the submit action and the
 * empty-field check. They must call initialize themselves once their own fields are set. While the
 * focused field is empty, the down key is held back so focus cannot leave it.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.R

abstract class AbstractChangeChooser(context: Context) : FrameLayout(context) {

    abstract fun setTitles(rootView: View)

    abstract fun getViewTitle(): String

    abstract fun getViewImage(): Drawable?

    abstract fun initInputFields(rootView: View)

    abstract fun handleChangeButtonPressed()

    abstract fun isPasswordFieldEmpty(): Boolean

    /**
     * Inflates the layout into this view, then runs the subclass hooks in order: titles, then
     * fields, then subtitle text and image, then the button's click handler. The hooks run here
     * and not in the base constructor because subclass properties are not yet set while the base
     * constructor runs.
     */
    protected fun initialize() {
        val mHeaderView = LayoutInflater.from(context)
            .inflate(R.layout.change_pin_view, this)
        this.setTitles(mHeaderView)
        this.initInputFields(mHeaderView)
        findViewById<TextView>(R.id.subtitle_title).text = getViewTitle()
        findViewById<ImageView>(R.id.subtitle_image).setImageDrawable(getViewImage())
        findViewById<Button>(R.id.changePinViewButton).setOnClickListener {
            handleChangeButtonPressed()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keep focus in an empty password field instead of moving down
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN && isPasswordFieldEmpty()) {
            // Consuming only the press (ACTION_DOWN) is enough to stop the focus from moving.
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
