/*
 * Keeps one Firebase Performance trace per key in a private map, creating it on the first add and
 * then starting or stopping it by key.
 */
package com.brivofen.android.ottplayer

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import java.util.HashMap

object TraceHelper {

    private val traces = HashMap<String, Trace>()

    fun addNewTrace(key: String, startTrace: Boolean = false) {
        // A repeated add reuses the stored trace, while start and stop on an unknown key do
        // nothing.
        val trace = traces.get(key)
        if (trace != null) {
            if (startTrace) trace.start()
            return
        }
        val newTrace = FirebasePerformance.getInstance().newTrace(key)
        traces[key] = newTrace
        if (startTrace) newTrace.start()
    }

    fun stopTrace(key: String) {
        traces[key]?.stop()
    }

    fun startTrace(key: String) {
        traces[key]?.start()
    }

    fun getTrace(key: String): Trace? {
        return traces.get(key)
    }
}
