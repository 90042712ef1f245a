/*
 * Names the three areas a language can be chosen for: interface, audio and subtitles.
 */
package com.brivofen.android.ottplayer.model.settings;

public enum ELanguageSetting {
    USER_INTERFACE,
    AUDIO,
    SUBTITLES
}
