/*
 * Gson-mapped rating scores that are Parcelable with all fields nullable. Each field is written as
 * an int flag, 0 for null and 1 for present, followed by the value only when it is present. The
 * Parcel constructor reads each flag and then, if it is set, the value, in the same field order.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Rating(
    @SerializedName("OverallMP")
    val overallMP: Double?,
    @SerializedName("Overall")
    val overall: Double?,
    @SerializedName("Action")
    val action: Int?,
    @SerializedName("Depth")
    val depth: Int?,
    @SerializedName("Humor")
    val humor: Int?,
    @SerializedName("Suspense")
    val suspense: Int?
) : Parcelable {
    /**
     * Order must match writeToParcel exactly: overallMP, overall, action, depth, humor, suspense.
     * For example, overall = 7.5 writes 1 then 7.5, while a null action writes only 0, so the next
     * read is depth's flag.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { if (it == 0) null else parcel.readDouble() },
        parcel.readInt().let { if (it == 0) null else parcel.readDouble() },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() }
    )

    /**
     * The flag keeps null distinct from a real score of 0, which a bare writeInt or writeDouble
     * could not do.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (overallMP == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(overallMP)
        }
        if (overall == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(overall)
        }
        if (action == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(action)
        }
        if (depth == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(depth)
        }
        if (humor == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(humor)
        }
        if (suspense == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(suspense)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Rating> {
        override fun createFromParcel(parcel: Parcel): Rating = Rating(parcel)

        override fun newArray(size: Int): Array<Rating?> = arrayOfNulls(size)
    }
}
