/*
 * Combines two LiveData sources into one value: whenever either emits, onValueChanged gets the new
 * value and the other source's current value, null until that source has one, and its result
 * becomes this LiveData's value.
 */
package com.brivofen.android.ottplayer.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class TwoSourceMediatorData<A, B, C>(
    private val firstSourceData: LiveData<A>,
    private val secondSourceData: LiveData<B>,
    private val onValueChanged: (A?, B?) -> C
) : MediatorLiveData<C>() {
    private var firstSource: A? = null;
    private var secondSource: B? = null;

    init {
        addSource(firstSourceData) { firstSource = it; value = onValueChanged(it, getSecondSource()) }
        addSource(secondSourceData) { secondSource = it; value = onValueChanged(getFirstSource(), it) }
    }

    private fun getFirstSource(): A? {
        return firstSourceData.value
    }

    private fun getSecondSource(): B? {
        return secondSourceData.value
    }
}
