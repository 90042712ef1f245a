/*
 * Binds a list of ContextMenuItem to rows of the context_menu_item layout and turns clicks back
 * into the item's action. Each holder forwards clicks on its container view to the adapter through
 * OnItemClickListener. The adapter looks up the item at the holder's current position and passes
 * that item's action to the lambda from the constructor.
 */
package com.brivofen.android.ottplayer.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.OnItemClickListener

class ContextMenuAdapter(
    private var data: List<ContextMenuItem>,
    private val onItemClickListener: (ContextMenuAction) -> Unit
) : RecyclerView.Adapter<ContextMenuAdapter.ContextMenuViewHolder>(), OnItemClickListener {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContextMenuViewHolder {
        // viewType is the layout resource id returned by getItemViewType, so it can be inflated
        // directly.
        return ContextMenuViewHolder(
            LayoutInflater.from(parent.context).inflate(viewType, parent, false),
            this
        )
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ContextMenuViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun onItemClick(holder: RecyclerView.ViewHolder) {
        // The position is read at click time, so it follows the current list after setItems.
        onItemClickListener(data[holder.bindingAdapterPosition].action)
    }

    fun setItems(data: List<ContextMenuItem>) {
        this.data = data
        // Every row is rebound, since no finer change information is tracked.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = R.layout.context_menu_item

    inner class ContextMenuViewHolder(
        view: View,
        private val listener: OnItemClickListener
    ) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        private val icon = view.findViewById<ImageView>(R.id.icon)
        private val title = view.findViewById<TextView>(R.id.title)

        init {
            // Clicks are caught on the container child rather than on the row root.
            view.findViewById<View>(R.id.container).setOnClickListener(this)
        }

        fun bind(item: ContextMenuItem) {
            icon.setImageResource(item.icon)
            title.text = item.title
        }

        override fun onClick(v: View) {
            listener.onItemClick(this)
        }
    }

}
