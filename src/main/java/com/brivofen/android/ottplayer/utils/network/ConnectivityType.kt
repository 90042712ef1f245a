/*
 * Network kinds that are told apart; any other transport maps to UNKNOWN.
 */
package com.brivofen.android.ottplayer.utils.network

enum class ConnectivityType {
    ETHERNET, WIFI, UNKNOWN
}
