/*
 * setValue raises a pending flag, and the first wrapped observer to see it lowers it and delivers
 * the value.
 */
package com.brivofen.android.ottplayer.utils

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/** A LiveData that hands each value on once, so a new observer does not replay an old event. */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }
    }

    @MainThread
    override fun setValue(value: T?) {
        // Raised before super.setValue, which notifies active observers at once, so they find it
        // set.
        pending.set(true)
        super.setValue(value)
    }

    /** Posts an event that carries no value. */
    @MainThread
    fun call() {
        value = null
    }
}
