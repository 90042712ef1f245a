/*
 * Gson envelope whose data object carries only the locked channel PIN.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelPinWrapper(@field:SerializedName("data") val data: GlobalChannelSettings)
