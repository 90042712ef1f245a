/*
 * Robolectric shadows that SystemUpdateTest registers through @Config. They share the two static
 * fields: installed records the last package handed to installPackage, and cacheDir is returned as
 * the download cache directory.
 */
package com.zenvarel.otaupgrade;

import android.content.Context;
import android.os.Environment;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Stand-in for the box's recovery, which is not rebuilt here: RecoverySystem accepts every package
 * (the device checks it against its OTA certificates) and installPackage keeps the package it was
 * handed instead of rebooting into recovery. Environment's cache partition is a folder of the
 * test's own.
 */
public final class RecoveryStandIn {
    /**
     * volatile because the update writes it off the test thread while the test polls it. Each test
     * resets it to null.
     */
    static volatile File installed;
    /** One folder for the whole run: OtaUpgradeUtils reads it once, into a constant. */
    static final File cacheDir;

    static {
        try {
            // Created once when the class loads. An I/O failure here fails class initialization.
            cacheDir = Files.createTempDirectory("cache-partition").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implements(RecoverySystem.class)
    public static class Recovery {
        @Implementation
        protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File deviceCertsZipFile) {
            if (listener != null) {
                // Reports progress 100 once and makes no check on the file.
                listener.onProgress(100);
            }
        }

        @Implementation
        protected static void installPackage(Context context, File packageFile) {
            installed = packageFile;
        }
    }

    @Implements(Environment.class)
    public static class CachePartition extends ShadowEnvironment {
        @Implementation
        protected static File getDownloadCacheDirectory() {
            return cacheDir;
        }
    }
}
