/*
 * Carries one selectable option (a display name, a checked flag, a group index and a track index)
 * across a `Parcel`, for example inside the `ArrayList` that a chooser fragment reads from its
 * arguments. `writeToParcel` and `CREATOR` must keep the same field order.
 */
package com.brivofen.android.ottplayer.leanback

import android.os.Parcel
import android.os.Parcelable

class Item constructor(val name: String, val isChecked: Boolean, val groupIndex: Int, val trackIndex: Int) : Parcelable {

    override fun describeContents(): Int  = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        // The boolean is stored as 1 or 0, because it is written as an int.
        out.writeInt(if(isChecked) 1 else 0)
        out.writeInt(groupIndex)
        out.writeInt(trackIndex)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Item> = object : Parcelable.Creator<Item> {
            override fun createFromParcel(parcel: Parcel): Item {
                // Arguments are evaluated left to right, matching the write order, and a null name
                // throws.
                return Item(parcel.readString()!!, parcel.readInt() != 0 , parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }
    }

}
