// Stand-in: the VPN engine (libbox), which can't be had here; only the members this project calls.
package io.nekohasekai.libbox;

/** Hears the device's default network interface; an empty name and index -1 mean none. */
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
