/*
 * Tests DefaultNetworkMonitor and AndroidDnsTransport against Robolectric's ConnectivityManager
 * shadow. A network with interface test0 and the capabilities of an ordinary unrestricted, non-VPN
 * internet network is made the device default. The monitor must then report that interface to its
 * listener and return the network from underlying, until stop. The DNS transport must fail without
 * an underlying network and answer through it once one exists.
 */
package com.belnotor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import io.nekohasekai.libbox.ExchangeContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
    /**
     * The shadow network is created with handle 100.
     */
    private final Network network = ShadowNetwork.newInstance(100);
    private final NetworkCapabilities capabilities = new NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .build();
    /**
     * The interface names the monitor's listener has reported, in order.
     */
    private final List<String> reported = new ArrayList<>();

    /** Monitors the default network, and makes the network the device's default. */
    private void monitorDefaultNetwork() {
        // Enabled so that changes made through the shadow reach registered network callbacks.
        connectivity.setNetworkCallbacksEnabled(true);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("test0");
        // Link properties are set before the monitor starts, so its callback can read the
        // interface name.
        connectivity.setLinkProperties(network, link);
        DefaultNetworkMonitor.INSTANCE.start(app, (name, index, expensive, constrained) -> reported.add(name));
        // Changing capabilities after start is what fires the monitor's callback, and the idle
        // below runs it on the main looper.
        connectivity.setNetworkCapabilities(network, capabilities);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopMonitor() {
        // INSTANCE is a singleton, so it is stopped after every test to keep one test's monitor
        // out of the next.
        DefaultNetworkMonitor.INSTANCE.stop(app);
    }

    @Test
    public void monitorReportsTheDefaultInterfaceUntilStopped() {
        monitorDefaultNetwork();
        assertEquals("test0", reported.get(0));
        assertSame(network, DefaultNetworkMonitor.INSTANCE.underlying(app));
        // A snapshot of the reports made while monitoring, compared below after the stop.
        List<String> before = new ArrayList<>(reported);
        DefaultNetworkMonitor.INSTANCE.stop(app);
        // The same change repeated after the stop must add no report.
        connectivity.setNetworkCapabilities(network, capabilities);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, reported);
        assertNull(DefaultNetworkMonitor.INSTANCE.underlying(app));
    }

    @Test
    public void dnsTransportQueriesTheUnderlyingNetwork() throws Exception {
        AndroidDnsTransport dns = new AndroidDnsTransport(app);
        Answers answers = new Answers();
        // A DNS query with id 0x1234, recursion desired, and one question asking for the A record
        // of localhost in class IN.
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0, 0, 1, 0, 1};
        // With no monitor running there is no underlying network, so both paths throw IOException
        // with this message.
        assertEquals("dns_no_underlying_network", assertThrows(IOException.class, () -> dns.lookup(answers, "ip4", "127.0.0.1")).getMessage());
        assertEquals("dns_no_underlying_network", assertThrows(IOException.class, () -> dns.exchange(answers, query)).getMessage());

        monitorDefaultNetwork();
        dns.exchange(answers, query);
        ByteBuffer answer = ByteBuffer.wrap((byte[]) answers.got.get(0));
        // The answer keeps the query's id and carries an answer count of 1 at offset 6. Its last
        // four bytes hold the record's IPv4 address.
        assertEquals(0x1234, answer.getShort(0));
        assertEquals(1, answer.getShort(6));
        assertEquals(0x7f000001, answer.getInt(answer.limit() - 4));
        dns.lookup(answers, "ip4", "127.0.0.1");
        dns.lookup(answers, "ip6", "127.0.0.1");
        // Both lookups succeed through success, so got gains two strings after the raw answer, in
        // call order.
        assertEquals(List.of("127.0.0.1", ""), answers.got.subList(1, 3));
    }

    /** Records what the transport answers. */
    private static final class Answers extends ExchangeContext {
        /**
         * Each callback appends its result here, so the order of got matches the order of the
         * answers. An errorCode adds an Integer.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void rawSuccess(byte[] result) {
            got.add(result);
        }

        @Override
        public void success(String result) {
            got.add(result);
        }

        @Override
        public void errorCode(int rcode) {
            got.add(rcode);
        }
    }
}
