/*
 * Wraps a caller-supplied map from integer key to EPG list. put overwrites any list already stored
 * under the same key.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import com.brivofen.android.ottplayer.backend.rest.model.EPG

private const val MIN_COUNT_POPULAR_SHOWS = 4

class CategoriesEpgHolder(private val epgMap: HashMap<Int, List<EPG>>) {

    fun put(key: Int, value: List<EPG>) {
        epgMap[key] = value
    }

    fun containsKey(key: Int): Boolean {
        return epgMap.containsKey(key)
    }

    fun getEpgList(key: Int): List<EPG>? {
        return epgMap[key]
    }

    fun getMostPopularShowsEpgList(category: Int): List<EPG>? {
        // most popular shows are kept under key 99
        return epgMap[99]?.filter {
            // Returns null when key 99 is absent or fewer than four entries match, e.g. three
            // matches give null and five come back latest start first.
            it.majorId == category.toLong()
        }?.takeIf { it.size >= MIN_COUNT_POPULAR_SHOWS }?.sortedByDescending { it.start * 1000 }
    }
}
