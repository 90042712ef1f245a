/*
 * Holds programme entries and one cursor. Callers fill the list with add or addAll and place the
 * cursor with setCurrentPosition, often from findCurrentPosition. After that they step or peek
 * around the cursor.
 */
package com.brivofen.android.ottplayer.leanback;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;

import java.util.ArrayList;
import java.util.List;

/**
 * The programmes of the playing channel in start order, with the position of the one playing.
 * next() and previous() move the position and give null at the ends; getNext() and getPrevious()
 * only look.
 */
public class Playlist {

    private final List<EPG> playlist = new ArrayList<>();
    private int currentPosition = 0;

    public void clear() {
        playlist.clear();
    }

    public void add(EPG epg) {
        playlist.add(epg);
    }

    public void addAll(List<EPG> epgs) {
        playlist.addAll(epgs);
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes change the playlist.
     */
    public List<EPG> getPlaylist() {
        return playlist;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /** The index of epg in the playlist (matched by title, start and stop), or 0 when absent. */
    public int findCurrentPosition(EPG epg) {
        int index = playlist.indexOf(epg);
        // Example: an entry that is not in the list gives 0, the first programme, rather than -1.
        return index < 0 ? 0 : index;
    }

    public EPG next() {
        // Example: with three entries and the cursor at 2, 3 < 3 fails, so null comes back and the
        // cursor stays.
        if (currentPosition + 1 < playlist.size()) {
            currentPosition++;
            return playlist.get(currentPosition);
        }
        return null;
    }

    public EPG previous() {
        // The upper test also returns null when the cursor was set past the end, and it leaves the
        // cursor unchanged.
        if (currentPosition - 1 >= 0 && currentPosition - 1 < playlist.size()) {
            currentPosition--;
            return playlist.get(currentPosition);
        }
        return null;
    }

    public EPG getNext() {
        int index = currentPosition + 1;
        return index < playlist.size() ? playlist.get(index) : null;
    }

    public EPG getPrevious() {
        int index = currentPosition - 1;
        return index >= 0 && index < playlist.size() ? playlist.get(index) : null;
    }
}
