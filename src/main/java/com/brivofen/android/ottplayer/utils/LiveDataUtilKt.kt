/*
 * Wraps a LiveData of a map or list in a MediatorLiveData that re-emits the source only when its
 * content changes. Each wrapper's observer remembers the last value it posted. It posts the first
 * source value unconditionally, then asks hasDiffInNewMapValue or compareListsValues whether to
 * post again. Both checks count a size difference as a change and otherwise call shouldUpdateValue
 * on each pair of entries. That callback defaults to plain inequality and returns true to mean
 * changed.
 */
@file:JvmName("LiveDataUtilKt")

package com.brivofen.android.ottplayer.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

fun <K, V> LiveData<Map<K, V?>>.getDistinctMap(shouldUpdateValue: (V?, V?) -> Boolean = { oldValue, newValue ->
    oldValue != newValue
}): LiveData<Map<K, V?>?> = MediatorLiveData<Map<K, V?>?>().apply {
    // These are captured per returned mediator, so each call keeps its own first-emission flag and
    // last value.
    var initialized = false
    var lastMap: Map<K, V?>? = null
    addSource(this@getDistinctMap, Observer {
        if (!initialized) {
            initialized = true
            lastMap = it
            postValue(it)
            return@Observer
        }

        // Only a posted change moves lastMap, so later values are compared with what was last
        // posted, not with the last source value.
        if (hasDiffInNewMapValue(lastMap, it, shouldUpdateValue)) {
            lastMap = it
            postValue(it)
        }
    })
}

fun <T> LiveData<List<T>>.getDistinctList(shouldUpdateValue: (T?, T?) -> Boolean = { oldValue, newValue ->
    oldValue != newValue
}): LiveData<List<T>?> = MediatorLiveData<List<T>?>().apply {
    var initialized = false
    var lastList: List<T>? = null
    addSource(this@getDistinctList, Observer {
        if (!initialized) {
            initialized = true
            lastList = it
            postValue(it)
            return@Observer
        }

        if (compareListsValues(lastList, it, shouldUpdateValue)) {
            lastList = it
            postValue(it)
        }
    })
}

private fun <K, V> hasDiffInNewMapValue(oldMap: Map<K, V?>?, newMap: Map<K, V?>?, shouldUpdateValue: (V?, V?) -> Boolean = { oldValue, newValue ->
    oldValue != newValue
}): Boolean {
    if (oldMap == null && newMap == null) {
        return false
    }

    if (oldMap == null || newMap == null) {
        return true
    }

    if (oldMap.size != newMap.size) {
        return true
    }

    return compareMapValues(oldMap, newMap, shouldUpdateValue)
}

private fun <K, V> compareMapValues(oldMap: Map<K, V?>?, newMap: Map<K, V?>?, shouldUpdateValue: (V?, V?) -> Boolean = { oldValue, newValue ->
    oldValue != newValue
}): Boolean {
    oldMap?.forEach { (key, value) ->
        if (shouldUpdateValue(value, newMap?.get(key))) {
            return true
        }
    }

    return false
}

fun <T> compareListsValues(oldList: List<T?>?, newList: List<T?>?, shouldUpdateValue: (T?, T?) -> Boolean = { oldValue, newValue ->
    oldValue != newValue
}): Boolean {
    // Null and empty lists differ here (null versus 0), while two nulls pass and end in false.
    if (oldList?.size != newList?.size) {
        return true
    }

    //compare values
    oldList?.forEachIndexed { index, item ->
        if (shouldUpdateValue(item, newList?.get(index))) {
            return true
        }
    }

    return false
}
