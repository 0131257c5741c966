/*
 * Routes callbacks for the network requested in DefaultNetworkMonitor.start. Availability and
 * capability changes both re-run DefaultNetworkMonitor.update, which reads the interface again
 * each time.
 */
package com.belnotor.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.InterfaceUpdateListener

/**
 * Forwards default network changes to [DefaultNetworkMonitor].
 */
class StartCallback(
    private val cm: ConnectivityManager, 
    private val listener: InterfaceUpdateListener,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = DefaultNetworkMonitor.update(cm, network, listener)
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = DefaultNetworkMonitor.update(cm, network, listener)
    /**
     * While monitoring is active, any lost network clears reported and sends the listener an empty
     * name with index -1. Errors from the listener are swallowed.
     */
    override fun onLost(network: Network) {
        if (DefaultNetworkMonitor.active) {
            DefaultNetworkMonitor.reported = null
            try {
                listener.updateDefaultInterface("", -1, false, false)
            } catch (e: Throwable) {
            }
        }
    }
}
