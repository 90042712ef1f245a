/*
 * Presents a two-button leanback guided-step dialog whose texts come from its arguments bundle. A
 * click sets the hosting activity's result to RESULT_OK with the clicked action id and finishes
 * it. The argument keys double as the intent extra names read by DialogHolderActivity.
 */
package com.brivofen.android.ottplayer.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

class GuidedStepDialogFragment : GuidedStepSupportFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // Provide guidance for the dialog
        val title = arguments?.getString(DIALOG_TITLE) ?: ""
        val description = arguments?.getString(DIALOG_DESC) ?: ""
        // The breadcrumb is empty and no icon is shown.
        return GuidanceStylist.Guidance(title, description, "", null)
    }

    override fun onCreateActions(
            actions: MutableList<GuidedAction>,
            savedInstanceState: Bundle?) {
        activity?.let {
            // Button titles come straight from the arguments, so a missing key gives an action
            // with a null title.
            val positive = GuidedAction.Builder(it).id(ACTION_ID_POSITIVE)
            actions.add(positive.title(arguments?.getString(DIALOG_POSITIVE_BTN_TITLE)).build())

            val negative = GuidedAction.Builder(it).id(ACTION_ID_NEGATIVE)
            actions.add(negative.title(arguments?.getString(DIALOG_NEGATIVE_BTN_TITLE)).build())
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // Delegate the handling of the selected action to the activity
        activity?.let {
            val resultIntent = Intent()
            // The extra holds the Long id, either ACTION_ID_POSITIVE (1) or ACTION_ID_NEGATIVE
            // (-1).
            resultIntent.putExtra(RESULT, action.id)
            it.setResult(Activity.RESULT_OK, resultIntent)
            it.finish()
        }
    }

    companion object {
        const val ACTION_ID_POSITIVE = 1L
        const val ACTION_ID_NEGATIVE = -1L

        const val DIALOG_TITLE = "dialog_title"
        const val DIALOG_DESC = "dialog_description"
        const val DIALOG_POSITIVE_BTN_TITLE = "positive_btn_title"
        const val DIALOG_NEGATIVE_BTN_TITLE = "negative_btn_title"
        const val RESULT = "action_result"

        /**
         * All four texts are stored in the arguments bundle, so they survive recreation of the
         * fragment.
         */
        fun getInstance(title: String, desc: String, positiveBtn: String, negativeBtn: String): GuidedStepDialogFragment =
                GuidedStepDialogFragment().also {
                    it.arguments = Bundle().apply {
                        putString(DIALOG_TITLE, title)
                        putString(DIALOG_DESC, desc)
                        putString(DIALOG_POSITIVE_BTN_TITLE, positiveBtn)
                        putString(DIALOG_NEGATIVE_BTN_TITLE, negativeBtn)
                    }
                }
    }
}
