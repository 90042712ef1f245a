/*
 * Sorts raw remote-control key codes into the input categories the player reacts to, such as
 * digits, volume, directional moves, paging, enter and play/pause. Most checks first pass the code
 * through getMappedKeyCodeForDevice, which returns it unchanged, and then compare it with KeyEvent
 * constants or raw integers. The nullable variants return false for null. The play/pause check
 * compares the raw code without mapping it.
 */
package com.brivofen.android.ottplayer.helper

import android.view.KeyEvent

object DPadKeyHelper {
    const val CODE_KODI = 472

    /**
     * Accepts both the top-row digits and the numeric keypad digits, so either kind of remote can
     * enter a channel number.
     */
    fun isNumberKeyEvent(keyCode: Int): Boolean {

        val mappedKeyCode = getMappedKeyCodeForDevice(keyCode)

        return mappedKeyCode == KeyEvent.KEYCODE_0 ||
                mappedKeyCode == KeyEvent.KEYCODE_1 ||
                mappedKeyCode == KeyEvent.KEYCODE_2 ||
                mappedKeyCode == KeyEvent.KEYCODE_3 ||
                mappedKeyCode == KeyEvent.KEYCODE_4 ||
                mappedKeyCode == KeyEvent.KEYCODE_5 ||
                mappedKeyCode == KeyEvent.KEYCODE_6 ||
                mappedKeyCode == KeyEvent.KEYCODE_7 ||
                mappedKeyCode == KeyEvent.KEYCODE_8 ||
                mappedKeyCode == KeyEvent.KEYCODE_9 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_0 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_1 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_2 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_3 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_4 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_5 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_6 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_7 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_8 ||
                mappedKeyCode == KeyEvent.KEYCODE_NUMPAD_9
    }

    fun isVolumeEvent(keyCode: Int): Boolean {

        val mappedKeyCode = getMappedKeyCodeForDevice(keyCode)

        return mappedKeyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                mappedKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN
    }

    /**
     * Compares with the raw integer 21 rather than a named constant, so the meaning rests on the
     * Android key code numbering.
     */
    fun isBackwardNavigationEvent(keyEvent: Int): Boolean {
        val mappedKeyCode = getMappedKeyCodeForDevice(keyEvent)
        return mappedKeyCode == 21
    }

    /**
     * Code 23 counts as forward here and as enter in isEnterKeyEvent, so a caller that tests both
     * will see both return true for one press.
     */
    fun isForwardNavigationEvent(keyEvent: Int): Boolean {
        val mappedKeyCode = getMappedKeyCodeForDevice(keyEvent)
        return mappedKeyCode == 22 || mappedKeyCode == 23
    }

    fun isEnterKeyEvent(keyEvent: Int): Boolean {
        val mappedKeyCode = getMappedKeyCodeForDevice(keyEvent)
        return mappedKeyCode == 23
    }

    /**
     * A null code returns false before mapping, because getMappedKeyCodeForDevice takes only a
     * non-null Int. Channel-up counts the same as D-pad up.
     */
    fun isUpNavigationEvent(keyCode: Int?): Boolean {

        return if (keyCode == null) {
            false
        } else getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_UP || getMappedKeyCodeForDevice(
            keyCode
        ) == KeyEvent.KEYCODE_CHANNEL_UP
    }

    /**
     * Channel-down is treated like D-pad down, and a null code returns false.
     */
    fun isDownNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode == null) {
            false
        } else getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_DOWN ||
                getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_CHANNEL_DOWN

    }

    /**
     * The left Shift key counts as a left move along with D-pad left.
     */
    fun isLeftNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode == null) {
            false
        } else getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_LEFT ||
                getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_SHIFT_LEFT

    }

    /**
     * The right Shift key counts as a right move along with D-pad right.
     */
    fun isRightNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode == null) {
            false
        } else getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_RIGHT ||
                getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_SHIFT_RIGHT

    }

    /**
     * Media-next and page-down both page forward, and null returns false.
     */
    fun isPageDownNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode == null) {
            false
        } else getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_MEDIA_NEXT ||
                getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_PAGE_DOWN

    }

    /**
     * Media-previous and page-up both page backward.
     */
    fun isPageUpNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode == null) {
            false
        } else getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_PAGE_UP

    }

    /**
     * Unlike the other checks, this compares the raw keyCode without calling
     * getMappedKeyCodeForDevice. It accepts play/pause, pause, play and break.
     */
    fun isPlayPauseEvent(keyCode: Int?): Boolean {
        return if (keyCode == null) {
            false
        } else keyCode != null && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode != null && keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                keyCode != null && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode != null && keyCode == KeyEvent.KEYCODE_BREAK
    }


    /**
     * Returns the code unchanged. Every check that calls it depends on it, so a per-device
     * remapping would change all those checks together.
     */
    fun getMappedKeyCodeForDevice(code: Int): Int {
        val mappedKeyCode = code

        return mappedKeyCode
    }
}
