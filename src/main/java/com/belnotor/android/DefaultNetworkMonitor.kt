/*
 * Tracks a network that has internet access and is not a VPN, and pushes its interface name and
 * index to a listener. start registers a StartCallback whose callbacks call update, and update
 * stores the network in reported, which underlying returns. The active flag gates every report,
 * and stop clears it before unregistering so late callbacks report nothing.
 */
package com.belnotor.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/**
 * Reports the current default non-VPN network interface to the listener.
 */
object DefaultNetworkMonitor {
    /**
     * True only between start and stop; update checks it both before and after its lookups.
     */
    @Volatile
    internal var active: Boolean = false
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * The network last reported to the listener; cleared when it is lost or monitoring stops.
     */
    @Volatile
    internal var reported: Network? = null

    internal fun update(connectivityManager: ConnectivityManager, network: Network, listener: InterfaceUpdateListener) {
        if (!active) return
        val linkProperties = connectivityManager.getLinkProperties(network)
        // Networks without link properties or an interface name are not reported, and reported
        // keeps its previous value.
        val interfaceName = linkProperties?.interfaceName ?: return
        val interfaceIndex = runCatching {
            // The index falls back to -1 when no NetworkInterface has that name or the lookup
            // throws.
            NetworkInterface.getByName(interfaceName)?.index ?: -1
        }.getOrDefault(-1)
        try {
            // Checked again because stop may have run during the lookups above.
            if (active) {
                reported = network
                listener.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
            }
        } catch (e: Throwable) {
        }
    }

    fun start(context: Context, listener: InterfaceUpdateListener) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unregisters any earlier callback first, so a repeated start replaces it rather than
        // adding a second one.
        stop(context)
        active = true
        callback = StartCallback(connectivityManager, listener)
        connectivityManager.requestNetwork(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            callback!!,
        )
    }

    /**
     * The default non-VPN network that monitoring last reported, or null.
     */
    fun underlying(context: Context): Network? = reported

    fun stop(context: Context) {
        active = false
        reported = null
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unregister errors are ignored.
        callback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        callback = null
    }
}
