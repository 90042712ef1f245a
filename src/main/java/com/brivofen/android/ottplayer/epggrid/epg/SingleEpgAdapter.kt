/*
 * Adapts one row's programmes to SingleEpgViewHolder cells. The owning row sets item and
 * startTime, and onBindViewHolder copies both onto each holder before the base bind. The most
 * recent EpgSelectedEvent from the bus is kept and handed to each holder as it is created.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.view.LayoutInflater
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SingleEpgAdapter(data: List<EPG>) : BaseEpgGridAdapter<EPG>(data) {

    /**
     * Every selection event overwrites this, but only holders created afterwards receive it,
     * because existing holders are not updated here.
     */
    private var focusedEpg: EpgSelectedEvent? = null

    var item: EpgModel? = null

    var startTime: Long? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<EPG> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_single_epg, parent, false)

        return SingleEpgViewHolder(view).apply {
           focusedEpg = this@SingleEpgAdapter.focusedEpg
        }

    }

    /**
     * Both row-level values are assigned before super.onBindViewHolder, so they are already set
     * when the base bind runs.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<in EPG>, position: Int) {
        with (holder as SingleEpgViewHolder) {
            item = this@SingleEpgAdapter.item
            startTime = this@SingleEpgAdapter.startTime
        }
        super.onBindViewHolder(holder, position)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        focusedEpg = event
    }
}
