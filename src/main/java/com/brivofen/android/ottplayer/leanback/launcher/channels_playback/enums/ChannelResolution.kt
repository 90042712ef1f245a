/*
 * Maps video heights to quality labels: below 720 is SD, below 1080 HD, below 2160 FHD, otherwise
 * 4K. The height mapping never returns TWOK or AUTO.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums

enum class ChannelResolution(val resolutionName:String){
    SD("SD"),
    HD("HD"),
    FHD("FHD"),
    TWOK("2K"),
    FOURK("4K"),
    AUTO("AUTO")
}

fun getChannelResolutionBasedOnHeight(height:Int): ChannelResolution {
    return when {
        height < 720 -> ChannelResolution.SD
        height < 1080 -> ChannelResolution.HD
        height < 2160 -> ChannelResolution.FHD
        else -> ChannelResolution.FOURK

    }
}

// Parses a "WIDTHxHEIGHT" string; anything else resolves to AUTO
fun String.getChannelResolution():ChannelResolution{

    // For example, 1280x720 gives 720 and so HD, while 1280x with nothing after it fails to parse
    // and gives AUTO.
    return if(this.contains("x")){
        val splits = this.split("x")
        try {
            getChannelResolutionBasedOnHeight(splits[1].toInt())
        }
        catch (_ex:NumberFormatException){
            ChannelResolution.AUTO
        }

    }else{
        ChannelResolution.AUTO
    }
}
