/*
 * Tells set-top box models apart by matching Build.MANUFACTURER and Build.MODEL, so screens can
 * branch per device. Each check is an exact, case-sensitive string match. The third check reads
 * the model alone and ignores the manufacturer.
 */
package com.brivofen.android.ottplayer;

import android.os.Build;

import com.brivofen.android.ottplayer.base.BaseApplication;

/**
 * The application class of the manifest. It tells the set-top box models apart that the
 * screens treat differently (remote key codes, device credentials, system update).
 */
public class Application extends BaseApplication {

    public boolean isM8S() {
        return "Amlogic".equals(Build.MANUFACTURER) && "M8S".equals(Build.MODEL);
    }

    public boolean isHP4406() {
        return "Amlogic".equals(Build.MANUFACTURER) && "HP4406".equals(Build.MODEL);
    }

    /** The Beacon box hands its credentials out through its factory-test provider. */
    public boolean isBeacon() {
        return "Beacon".equals(Build.MODEL);
    }
}
