/*
 * Presents section title rows of the menu header list: onCreateViewHolder inflates
 * title_header_item at full opacity, and onBindViewHolder casts the item to SectionRow and styles
 * its label by header id. The HEADER_TITLE id gets the title size and white; every other id gets
 * the info size and info color.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import com.brivofen.android.ottplayer.leanback.channelsmenu.HEADER_TITLE
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.SectionRow

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.views.MontserratTextView

/**
 * Presenter for the section title headers of the main menu.
 */

class TitleHeaderItemPresenter : RowHeaderPresenter() {

    override fun onCreateViewHolder(viewGroup: ViewGroup): RowHeaderPresenter.ViewHolder {

        // Inflating with a null root means layout_ attributes on the layout's root element are
        // ignored.
        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutResource = R.layout.title_header_item

        val rowHeaderView = inflater.inflate(layoutResource, null).apply {
            alpha = 1.0f
        }

        return RowHeaderPresenter.ViewHolder(rowHeaderView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Any item that is not a SectionRow throws ClassCastException here, so this presenter must
        // be mapped only to section rows.
        val row: SectionRow = item as SectionRow
        val headerItem: HeaderItem = row.headerItem

        val view: View = viewHolder.view

        val label: MontserratTextView = view.findViewById(R.id.headerLabelTitleHeader)

        // Header id 3338 is styled as a title, all others as info headers
        val textSize: Float = if(headerItem.id != HEADER_TITLE){
            view.resources
                .getDimension(R.dimen.info_header_item_text_size)
        }else{
            view.resources
                .getDimension(R.dimen.title_header_item_text_size)
        }

        val textColor: Int = if(headerItem.id != HEADER_TITLE){
            ContextCompat.getColor(view.context, R.color.info_header_color)
        }else{
            ContextCompat.getColor(view.context, R.color.white)
        }

        // A null header name leaves the label empty.
        label.text = headerItem.name
        label.setTextColor(textColor)
        // getDimension already returns pixels, so the PX unit stops the size being scaled a second
        // time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

    }
}
