/*
 * Payload-free event; SingleEpgViewHolder unregisters from EventBus when it receives it.
 */
package com.brivofen.android.ottplayer.epggrid.epg

class UnsubscribeEvent
