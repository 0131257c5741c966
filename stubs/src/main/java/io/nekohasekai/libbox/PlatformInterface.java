// Stand-in: the VPN engine (libbox), which can't be had here; only the members this project calls.
package io.nekohasekai.libbox;

/** What the engine asks of the device. */
public interface PlatformInterface {
    /** Opens the TUN device; returns its file descriptor. */
    int openTun(TunOptions options) throws Exception;

    LocalDNSTransport localDNSTransport();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
}
