/*
 * Shows a leanback guided-step dialog full screen, built from four string extras of the launching
 * intent; the fragment reports the chosen action back as this activity's result.
 */
package com.brivofen.android.ottplayer.dialog

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.app.GuidedStepSupportFragment
import com.brivofen.android.ottplayer.dialog.GuidedStepDialogFragment.Companion.DIALOG_DESC
import com.brivofen.android.ottplayer.dialog.GuidedStepDialogFragment.Companion.DIALOG_NEGATIVE_BTN_TITLE
import com.brivofen.android.ottplayer.dialog.GuidedStepDialogFragment.Companion.DIALOG_POSITIVE_BTN_TITLE
import com.brivofen.android.ottplayer.dialog.GuidedStepDialogFragment.Companion.DIALOG_TITLE

class DialogHolderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            this.intent?.let {
                // A missing extra becomes an empty string, so the dialog always gets four non-null
                // strings.
                val title = it.getStringExtra(DIALOG_TITLE) ?: ""
                val description = it.getStringExtra(DIALOG_DESC) ?: ""
                val positive = it.getStringExtra(DIALOG_POSITIVE_BTN_TITLE) ?: ""
                val negative = it.getStringExtra(DIALOG_NEGATIVE_BTN_TITLE) ?: ""

                GuidedStepDialogFragment.getInstance(title, description, positive, negative).also { dialog ->
                    GuidedStepSupportFragment.addAsRoot(this, dialog, android.R.id.content)
                }
            }
        }
    }
}
