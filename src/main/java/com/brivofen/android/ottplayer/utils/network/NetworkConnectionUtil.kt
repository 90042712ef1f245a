/*
 * Reads the active network record from the system connectivity service and turns it into a
 * connection flag, a network kind and a status icon. Both checkConnectivityStatus and
 * hasNetworkConnection get that record from extractNetworkInfo. On API 23 and above it looks up
 * the active network, and on older versions it reads the active network info directly.
 * getNetworkStateIcon takes a status built by checkConnectivityStatus and queries the Wi-Fi
 * service for signal strength only when that status is connected Wi-Fi. No state is kept between
 * calls.
 */
package com.brivofen.android.ottplayer.utils.network

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import com.brivofen.android.ottplayer.R

object NetworkConnectionUtil {

    fun checkConnectivityStatus(context: Context): ConnectivityStatus {
        val networkInfo = extractNetworkInfo(context)
        return if (networkInfo != null) {
            val isConnected = networkInfo.state == NetworkInfo.State.CONNECTED
            val type = when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> ConnectivityType.WIFI
                ConnectivityManager.TYPE_ETHERNET -> ConnectivityType.ETHERNET
                else -> ConnectivityType.UNKNOWN
            }
            ConnectivityStatus(isConnected, type)
        } else {
            // Having no active network at all counts as disconnected, with an unknown kind.
            ConnectivityStatus(false, ConnectivityType.UNKNOWN)
        }
    }

    fun getNetworkStateIcon(context: Context, connectivityStatus: ConnectivityStatus): Int {
        // The off icon stays for every disconnected status and for a connected status of UNKNOWN
        // kind.
        var networkStateIconRes = R.drawable.wifi_off
        if (connectivityStatus.isConnected) {
            if (connectivityStatus.type == ConnectivityType.ETHERNET) {
                networkStateIconRes = R.drawable.ethernet_icon
            } else if (connectivityStatus.type == ConnectivityType.WIFI) {
                val wifiDegree = extractWifiSignalLevel(context)
                // Level 0 gives one bar, level 1 two bars and any other value three bars. A device
                // without Wi-Fi hardware reports 0, so it shows one bar.
                networkStateIconRes = when (wifiDegree) {
                    0 -> R.drawable.wifi_1_bar
                    1 -> R.drawable.wifi_2_bars
                    else -> R.drawable.wifi_3_bars
                }
            }
        }

        return networkStateIconRes
    }

    @SuppressLint("WifiManagerPotentialLeak")
    private fun extractWifiSignalLevel(context: Context): Int {
        return if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            val wifiManager = context.applicationContext.getSystemService(
                Context.WIFI_SERVICE
            ) as WifiManager
            // calculateSignalLevel splits the RSSI into levels 0 up to numberOfLevels minus 1,
            // which here means 0, 1 or 2.
            val numberOfLevels = 3
            val wifiInfo : WifiInfo = wifiManager.connectionInfo
            val rssi = wifiInfo.rssi
            WifiManager.calculateSignalLevel(rssi, numberOfLevels)
        } else 0
    }

    private const val MAX_WIFI_LEVEL = 3

    public fun hasNetworkConnection(context: Context): Boolean {
        val info = extractNetworkInfo(context)
        return if (info != null) {
            info.state == NetworkInfo.State.CONNECTED
        } else false
    }

    private fun extractNetworkInfo(context: Context): NetworkInfo? {
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var info: NetworkInfo? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = manager.activeNetwork
            info = manager.getNetworkInfo(activeNetwork)
        } else {
            info = manager.activeNetworkInfo
        }
        return info
    }
}
