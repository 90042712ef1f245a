/*
 * Carries no data; posting it cancels the menu's pending inactivity close.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

class StopHandlerEvent
