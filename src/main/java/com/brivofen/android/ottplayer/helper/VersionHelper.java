/*
 * Splits a dotted version string into its first two parts as base-10 integers, e.g. 2.14.3 gives
 * (2, 14).
 */
package com.brivofen.android.ottplayer.helper;

import android.util.Pair;

public class VersionHelper {
    public static Pair<Integer, Integer> components(String version) {
        String[] segments = version.split("\\.");
        // A string with no dot throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException.
        return new Pair<>(Integer.parseInt(segments[0], 10), Integer.parseInt(segments[1], 10));
    }
}
