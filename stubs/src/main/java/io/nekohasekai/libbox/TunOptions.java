// Stand-in: the VPN engine (libbox), which can't be had here; only the members this project calls.
package io.nekohasekai.libbox;

import java.util.List;

/** The TUN device a "tun" inbound asks for; addresses and routes are "address/prefix". */
public final class TunOptions {
    private final int mtu;
    private final List<String> addresses;
    private final List<String> routes;

    TunOptions(int mtu, List<String> addresses, List<String> routes) {
        this.mtu = mtu;
        this.addresses = addresses;
        this.routes = routes;
    }

    public int getMtu() {
        return mtu;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getRoutes() {
        return routes;
    }
}
