/*
 * Pairs whether the active network is connected with its kind.
 */
package com.brivofen.android.ottplayer.utils.network

data class ConnectivityStatus(
    val isConnected: Boolean,
    val type: ConnectivityType,
)
