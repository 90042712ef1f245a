/*
 * Keeps a list of ScrollerObserver instances and passes each onChangeAutoScroll flag to them in
 * the order they were added.
 */
package com.valnomex.loopingviewpager.scroller

class ScrollerCycle {
    private val observers: MutableList<ScrollerObserver> = mutableListOf()

    /**
     * 添加订阅者
     * @param observer
     */
    fun addObserver(observer: ScrollerObserver) {
        observers.add(observer)
    }

    /**
     * 取消订阅者
     * @param observer
     */
    fun removeObserver(observer: ScrollerObserver) {
        // There is no duplicate check, so an observer added twice is notified twice, and this call
        // removes only the first entry.
        observers.remove(observer)
    }

    /**
     * 通知订阅者是否自动滚动
     * @param isAutoScroll
     */
    fun onChangeAutoScroll(isAutoScroll: Boolean) {
        for (observer in observers) {
            observer.changeAutoScroll(isAutoScroll)
        }
    }
}
