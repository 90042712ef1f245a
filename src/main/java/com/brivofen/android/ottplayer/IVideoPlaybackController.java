/*
 * Lets a caller step playback to the next or previous channel.
 */
package com.brivofen.android.ottplayer;

public interface IVideoPlaybackController {
    void nextChannel();
    void previousChanel();
}
