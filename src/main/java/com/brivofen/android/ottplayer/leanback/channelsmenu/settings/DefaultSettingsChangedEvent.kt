/*
 * Declares an empty event type that carries no data or behavior.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

class DefaultSettingsChangedEvent
