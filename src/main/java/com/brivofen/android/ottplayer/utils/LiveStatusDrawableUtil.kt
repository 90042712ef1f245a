/*
 * Declares a class with no members or behavior.
 */
package com.brivofen.android.ottplayer.utils

class LiveStatusDrawableUtil
