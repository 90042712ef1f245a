package com.brivofen.android.ottplayer.leanback.launcher

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.RowPresenter
import com.zenvarel.otaupgrade.UpdateActivity
import com.zenvarel.otaupgrade.UpdateService
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.carouselslider.AutoScrollCarouselAdapter
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.ota.SystemUpdateDialogFragment

class LauncherActivity : FragmentActivity() {
    private var serviceBinder: UpdateService.uiBinder? = null

    /**
     * This class represents a update check loop.
     */
    open class QueryThread : Runnable {
        /** Stop the Thread  */
        private var mStop: Boolean = false

        fun start() {
            mStop = false
            // Each call starts a new thread; calling start() twice runs two threads that share the
            // same mStop flag.
            val quert = Thread(this)
            quert.start()
        }

        override fun run() {
            while (!mStop) {
                try {
                    // Sleeps first, so every loop() call comes at least 500 ms after start() or
                    // the previous call; an interrupt is logged and polling continues.
                    Thread.sleep(500)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                loop()
            }
        }

        protected open fun loop() {}

        fun stop() {
            // Takes effect only once the current sleep and loop() have finished, and mStop is not
            // volatile, so the polling thread may notice it late.
            mStop = true
        }
    }

    /**
     * This class represents a update check for >>Check and download<< feature
     */
    private inner class QueryCheck : QueryThread() {
        override fun loop() {
            // Task 101: status 0 ends the polling, status 3 reports its error code
            val runningSt = serviceBinder?.getTaskRunnningStatus(101)
            // Polling continues while the status is anything other than 0; only 0 stops the loop,
            // and only 3 leads to reading the error code.
            if (runningSt != null && runningSt == 0) {
                stop()
            } else if (!(runningSt == null || runningSt != 3)) {
                // A null binder yields 0 here, which measureError treats as the no-error case.
                val errorNum: Int = serviceBinder?.getTaskErrorCode(101) ?: 0
                measureError(errorNum)
            }
        }

        private fun measureError(error: Int) {
            if (error == 0) {
                // The dialog must be shown from the main thread, so it is posted to the main
                // looper instead of running on the polling thread.
                Handler(Looper.getMainLooper()).post {
                    val tag = SystemUpdateDialogFragment::class.java.name

                    val newFragment = SystemUpdateDialogFragment()
                    newFragment.isCancelable = false
                    newFragment.setOnConfirmBtnClickListener { v: View ->
                        val intent = Intent()
                        intent.action = "com.android.update.download"
                        intent.putExtra("auto_action", true)
                        intent.setClass(applicationContext, UpdateActivity::class.java)
                        startActivity(intent)
                    }

                    newFragment.show(supportFragmentManager, tag)
                }

                // Stops polling after the dialog is queued, so only one dialog is shown per
                // QueryCheck run.
                stop()
            }
            // Runs for every error code, including non-zero ones, so task 101 is reset and the
            // next poll sees a fresh status.
            serviceBinder?.resetTask(101)
        }
    }

    internal lateinit var onItemViewSelectedListener: OnItemViewSelectedListener

    /*    view          The view whose width is animated.
          targetWidth   The width that the view will have after the animation completes.
          gridContainer Rows fragment that is realigned to the view's height while animating.
          adapter       Carousel adapter notified of the selected item's changing offset.
    */
    class ResizeAnimation : Animation {
        internal var view: View
        private val startWidth: Int
        private val targetWidth: Int
        val gridContainer: Fragment?
        private val offsetYDiff: Int
        private val startOffsetY: Int
        private val stopOffsetY: Int
        private val adapter: AutoScrollCarouselAdapter?
        private val selectedItem: Int

        constructor(
            view: View, targetWidth: Int,
            startWidth: Int, gridContainer: Fragment?,
            offsetDiff: Int, offsetStart: Int, targetOffset: Int,
            adapter: AutoScrollCarouselAdapter?, selectedItem: Int
        ) : super() {

            this.view = view
            this.targetWidth = targetWidth
            this.startWidth = startWidth
            this.gridContainer = gridContainer
            this.offsetYDiff = offsetDiff
            this.startOffsetY = offsetStart
            this.stopOffsetY = targetOffset
            this.adapter = adapter
            this.selectedItem = selectedItem

        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Linear interpolation, e.g. startWidth 200, targetWidth 400, time 0.25 gives 250.
            val newWidth = (startWidth + (targetWidth - startWidth) * interpolatedTime).toInt()
            view.getLayoutParams().width = newWidth
            view.requestLayout()
            if (gridContainer is RowsSupportFragment) {
                (gridContainer as RowsSupportFragment).setAlignment(view.height - offsetYDiff)
            }
            // The offset is interpolated the same way as the width, e.g. 0 to 100 at time 0.5
            // gives 50.
            val newOffset = (startOffsetY + (stopOffsetY - startOffsetY) * interpolatedTime).toInt()
            adapter?.notifyItemForSizeChange(selectedItem, newOffset)
        }

        override fun willChangeBounds(): Boolean {
            // Returns true because the width changes during the animation, so the view's bounds
            // change.
            return true
        }
    }

    inner class CarouselZoomOutAnimationListener(curFragment: Fragment?) : Animation.AnimationListener {
        private val item: Any?

        init {
            var rowIdx = 0
            var selectedItem: Any? = null
            var curFrag: RowsSupportFragment? = null
            if (curFragment is RowsSupportFragment) {
                curFrag = curFragment
            }
            var rowVH: RowPresenter.ViewHolder? = null
            if (curFrag != null) {
                rowIdx = (curFragment as RowsSupportFragment).getSelectedPosition()
                rowVH = curFrag.getRowViewHolder(rowIdx)
                if (rowVH != null) {
                    selectedItem = rowVH.selectedItem
                }
            }
            item = selectedItem

        }

        override fun onAnimationEnd(animation: Animation?) {
            if (item != null) {
                // Replays the selection captured at construction so the details reflect the item
                // that was selected before zooming out.
                onItemViewSelectedListener.onItemSelected(null, item, null, null)
            }
        }

        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationStart(animation: Animation?) {
            val isShowDetails: Boolean
            // Details are shown only when the selected item is an EPG or a ChannelItem; a null
            // item or any other type hides them.
            if (item is EPG) {
                isShowDetails = true
            } else if (item is ChannelItem) {
                isShowDetails = true
            } else {
                isShowDetails = false
            }

            updateHeaderAndSliderVisibility(isShowDetails, 0)
        }

    }
}
