/*
 * Answers connectivity questions by inspecting the capabilities of the currently active network
 * only. Each call looks the network up afresh, and any missing service, network or capabilities
 * gives false.
 */
package com.sylerio.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

public class ConnectivityProvider(context: PlatformContext) {
    private val ctx = context.androidContext

    public fun isWifiAvailable(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // Checks the transport type only, so Wi-Fi without internet access still returns true.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    public fun isConnected(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // Checks the declared internet capability, not whether the network is actually reachable
        // or validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
