/*
 * Binds a fixed list to RecyclerView rows: each bind hands the item at that position to its
 * holder, and recycling calls the holder's onUnbind after the framework's own handling.
 */
package com.brivofen.android.ottplayer.epggrid

import androidx.recyclerview.widget.RecyclerView

abstract class BaseEpgGridAdapter<M>(val data: List<M>) : RecyclerView.Adapter<BaseViewHolder<in M>>() {

    override fun onBindViewHolder(holder: BaseViewHolder<in M>, position: Int) {
        holder.onBind(data[position])
    }

    override fun onViewRecycled(holder: BaseViewHolder<in M>) {
        super.onViewRecycled(holder)
        holder.onUnbind()
    }

    override fun getItemCount(): Int = data.size
}
