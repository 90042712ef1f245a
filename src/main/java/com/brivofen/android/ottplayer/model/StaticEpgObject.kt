/*
 * Bundles a background resource id, an Int title and an EpgStaticAction.
 */
package com.brivofen.android.ottplayer.model

data class StaticEpgObject(val backgroundResId : Int, val title : Int, val action : EpgStaticAction)
