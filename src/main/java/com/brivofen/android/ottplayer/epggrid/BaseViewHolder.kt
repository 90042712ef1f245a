/*
 * Row holder whose subclasses must render a model in onBind; onUnbind does nothing unless a
 * subclass overrides it.
 */
package com.brivofen.android.ottplayer.epggrid

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<M>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun onBind(model: M)

    open fun onUnbind() {
        // no-op
    }
}
