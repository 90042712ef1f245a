/*
 * Turns every broadcast it receives into a ConnectivityStatus and passes it to the callback given
 * at construction. The intent is ignored, so each broadcast causes a fresh check through
 * NetworkConnectionUtil.checkConnectivityStatus. A null context instead yields
 * ConnectivityStatus(false, ConnectivityType.UNKNOWN).
 */
package com.brivofen.android.ottplayer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brivofen.android.ottplayer.utils.network.ConnectivityStatus
import com.brivofen.android.ottplayer.utils.network.ConnectivityType
import com.brivofen.android.ottplayer.utils.network.NetworkConnectionUtil

class NetworkBroadcastReceiver(private val networkAvailabilityChange: (ConnectivityStatus) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val status = context?.let {
            NetworkConnectionUtil.checkConnectivityStatus(context)
        } ?: ConnectivityStatus(false,
                ConnectivityType.UNKNOWN)
        networkAvailabilityChange.invoke(status)
    }
}
