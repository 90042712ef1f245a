/*
 * Tells whether the board uses the SoC vendor that isAmlogicChip names. It tries the cheap Build
 * fields first and reads /proc/cpuinfo line by line only when they do not match.
 */
package com.eltavan.update.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Chip checks for the upgrade tasks.
 */
public class DesUtils {

    /**
     * True when the board reports an Amlogic SoC, through Build.MANUFACTURER, Build.HARDWARE or the
     * "Hardware" line of /proc/cpuinfo.
     */
    public static boolean isAmlogicChip() {
        // Locale.ROOT keeps the lower-casing the same under every device language, so the match
        // cannot miss in locales with unusual case rules.
        if ("Amlogic".equalsIgnoreCase(Build.MANUFACTURER)
                || (Build.HARDWARE != null && Build.HARDWARE.toLowerCase(Locale.ROOT).contains("amlogic"))) {
            return true;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware") && line.toLowerCase(Locale.ROOT).contains("amlogic")) {
                    return true;
                }
            }
        } catch (IOException e) {
        }
        return false;
    }
}
