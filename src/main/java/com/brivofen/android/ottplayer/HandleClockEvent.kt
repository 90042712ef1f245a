package com.brivofen.android.ottplayer

/** Tells the screen that shows the clock how to show it (a View visibility or 3 for always on). */
class HandleClockEvent(val visibility: Int)
