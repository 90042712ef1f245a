/*
 * Creates one programme-guide row per EpgModel, and each row holds its own horizontal RecyclerView
 * of programme cells.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

class EpgGridAdapter(data: List<EpgModel>) : BaseEpgGridAdapter<EpgModel>(data) {

    /**
     * Every row holder this adapter creates gets this one pool, so programme cell views can be
     * reused across rows.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<EpgModel> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg, parent, false)
        return EpgGridViewHolder(view).apply {
            setViewPool(viewPool)
        }
    }

}
