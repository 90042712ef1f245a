/*
 * Bundles a list action's key, display text, optional icon and enabled check with its key-taking
 * handler.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom

data class AdditionalListActionModel(val key: ListAction, val title: String, val summary: String? = null,
                                 val icon: Int = 0, val isEnabledCallback: (() -> Boolean)? = null , val action: (ListAction) -> Unit)
