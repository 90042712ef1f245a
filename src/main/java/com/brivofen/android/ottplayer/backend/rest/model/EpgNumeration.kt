/*
 * Episode and season numbers of an EPG entry, read by Gson and passed between Android components
 * as a Parcelable. writeToParcel and createFromParcel must use the same order: episode first, then
 * season.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EpgNumeration(@field:SerializedName("EpisodeNumber") val episodeNumber: String?,
                    @field:SerializedName("SeasonNumber") val seasonNumber: String?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(episodeNumber);
        parcel.writeString(seasonNumber);
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<EpgNumeration> {
        override fun createFromParcel(parcel: Parcel): EpgNumeration {
            return EpgNumeration(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<EpgNumeration?> {
            return arrayOfNulls(size)
        }
    }

}
