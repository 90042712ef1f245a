package com.brivofen.android.ottplayer.dialog

/**
 * Bundle keys that InformationDialogFragment writes in newInstance and reads back when building
 * and sizing its view.
 */
internal const val DIALOG_TITLE_KEY = "information_dialog_title_key"

internal const val DIALOG_MESSAGE_KEY = "information_dialog_message_key"

internal const val DIALOG_IS_FULLSCREEN_KEY = "information_dialog_is_fullscreen_key"

internal const val DIALOG_BUTTON_TEXT_KEY = "information_dialog_button_text_key"

internal const val DIALOG_BACKGROUND_KEY = "information_dialog_background_res_id_key"

internal const val DIALOG_HAS_BUTTON_KEY = "information_dialog_has_button_key"
