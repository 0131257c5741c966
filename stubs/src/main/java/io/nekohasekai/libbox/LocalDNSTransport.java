// Stand-in: the VPN engine (libbox), which can't be had here; only the members this project calls.
package io.nekohasekai.libbox;

/** DNS through the platform: exchange answers a raw message, lookup a name. */
public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message);

    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
}
