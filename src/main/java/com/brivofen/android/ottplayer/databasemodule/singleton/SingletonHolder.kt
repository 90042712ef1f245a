/*
 * Builds one shared instance lazily from a creator function, using double-checked locking on a
 * volatile field so concurrent first calls create it only once.
 */
package com.brivofen.android.ottplayer.databasemodule.singleton

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val prev = instance
        if (prev != null) {
            return prev
        } else {
            return synchronized(this) {
                val next = instance
                if (next != null) {
                    next
                } else {
                    val created = creator!!(arg)
                    instance = created
                    // The creator is dropped once used, so later calls return the cached instance
                    // and ignore their argument.
                    creator = null
                    created
                }
            }
        }
    }
}
