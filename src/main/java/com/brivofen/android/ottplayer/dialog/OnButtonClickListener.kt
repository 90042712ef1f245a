package com.brivofen.android.ottplayer.dialog

/**
 * Callback run after InformationDialogFragment's button has dismissed the dialog.
 */
interface OnButtonClickListener {
    fun onButtonClicked()
}
