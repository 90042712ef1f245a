/*
 * Builds a loading-screen tutorial message from string resource ids: a bold opening, an optional
 * button label and a description, joined by single spaces.
 */
package com.brivofen.android.ottplayer.loadingtutorial

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

class LoginTutorialModel(
    private val startId: Int,
    private val buttonId: Int? = null,
    private val descriptionTextId: Int? = null
) {

    fun getTutorialText(context: Context): Spannable? {
        // Without a description id nothing is built and null is returned, so a model given only
        // startId always yields null.
        val descriptionId = descriptionTextId ?: return null
        val tip = context.getString(startId)
        // With no button id the label is empty, so the text reads tip, two spaces, then the
        // description.
        val actionButton = buttonId?.let {
            context.getString(it)
        } ?: ""
        val description = context.getString(descriptionId)

        val text = SpannableStringBuilder()
        // SPAN_INCLUSIVE_EXCLUSIVE keeps bold over text inserted at the start of the tip but not
        // over the text appended after it.
        text.append(tip, StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        text.append(" ")
        text.append(actionButton)
        text.append(" ")
        text.append(description)

        return text
    }
}
