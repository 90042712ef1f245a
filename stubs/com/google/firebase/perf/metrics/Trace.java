// Stand-in for Firebase Performance's Trace (firebase-perf is not served here): it records
// when it was started and stopped.
package com.google.firebase.perf.metrics;

public class Trace {
    private final String name;
    private long startMillis = -1;
    private long stopMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        if (startMillis < 0) startMillis = System.currentTimeMillis();
    }

    public void stop() {
        if (startMillis >= 0 && stopMillis < 0) stopMillis = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public boolean isStopped() {
        return stopMillis >= 0;
    }
}
