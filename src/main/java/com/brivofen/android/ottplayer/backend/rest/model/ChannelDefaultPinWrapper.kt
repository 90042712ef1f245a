/*
 * Gson envelope whose data object carries both the locked and the default PIN.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelDefaultPinWrapper(@field:SerializedName("data") val data: GlobalSettings)
