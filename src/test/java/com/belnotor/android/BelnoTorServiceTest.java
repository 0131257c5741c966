/*
 * Drives the VPN service through a WebHost around MainActivity, calling the plugin's start, stop,
 * status, stats and connections methods. Each state event the host emits lands in a queue that
 * nextState reads. Each test builds a config with a mixed proxy inbound on a free local port. It
 * waits for "starting" followed by "running" or "stopped", and may send bytes through that inbound
 * with SOCKS5 to a local echo server. The @After hook stops any running tunnel, because the
 * service's Companion state is static and would otherwise carry into the next test.
 */
package com.belnotor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.WebHost;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BelnoTorServiceTest {
    /**
     * Five bytes, so one round trip makes both the up and the down totals equal 5.
     */
    private static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);
    /**
     * Filled from the host's event callback, which may run on another thread, so the queue is a
     * blocking one.
     */
    private final BlockingQueue<JSObject> events = new LinkedBlockingQueue<>();
    private WebHost host;

    @Before
    public void launch() throws Exception {
        host = new WebHost(MainActivity.class, "BelnoTor", events::add);
    }

    @After
    public void stopTunnel() throws Exception {
        // Companion is static, so a tunnel left running by one test would still be live in the
        // next.
        if (BelnoTorService.Companion.getRunning()) {
            host.call("stop", new JSObject());
            assertEquals("stopped", nextState());
        }
    }

    @Test
    public void startRejectsAMissingConfigAndRunsAMixedInbound() throws Exception {
        // With no config key the call fails at once and emits no state event, so nextState is not
        // called here.
        assertEquals("missing config", host.call("start", new JSObject()).error);
        // "{" cannot be parsed, so open records the exception and emits "stopped" right after
        // "starting".
        start("{");
        assertEquals("stopped", nextState());
        assertTrue(host.call("status", new JSObject()).data.has("error"));

        int port = freePort();
        // A fresh port, so nothing from the failed start can collide with it.
        start(config(port).toString());
        assertEquals("running", nextState());
        JSObject status = host.call("status", new JSObject()).data;
        assertTrue(status.getBoolean("running"));
        // The successful commit cleared the parse error from the failed start above.
        assertFalse(status.has("error"));
    }

    @Test
    public void stopTearsTheTunnelDown() throws Exception {
        int port = freePort();
        start(config(port).toString());
        assertEquals("running", nextState());
        // A null error means the stop call itself succeeded.
        assertNull(host.call("stop", new JSObject()).error);
        assertEquals("stopped", nextState());
        assertFalse(host.call("status", new JSObject()).data.getBoolean("running"));
        // Binding the port succeeds only if teardown released the mixed inbound. Otherwise this
        // throws and the test fails.
        new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void statsAndConnectionsFollowTrafficThroughTheInbound() throws Exception {
        int port = freePort();
        start(config(port).toString());
        assertEquals("running", nextState());
        // The try-with-resources closes the client before the echo server, ending the connection
        // before stats are read.
        try (ServerSocket echo = echoServer(); Socket client = socks(port, echo.getLocalPort())) {
            assertArrayEquals(HELLO, roundTrip(client));
            JSONArray connections = host.call("connections", new JSObject()).data.getJSONArray("connections");
            // Exactly one connection, whose fields come from the destination, outbound tag and
            // rule in connectionsSnapshot.
            assertEquals("[{\"host\":\"127.0.0.1\",\"outbound\":\"direct\",\"rule\":\"inbound=mixed-in => direct\"}]", connections.toString());
        }
        // Read after the connection has closed, so the totals are final: five bytes each way.
        JSObject stats = host.call("stats", new JSObject()).data;
        assertEquals(HELLO.length, stats.getLong("up"));
        assertEquals(HELLO.length, stats.getLong("down"));
    }

    @Test
    public void anXrayEntryRunsThroughTheTransportAndTheDirectInbound() throws Exception {
        int port = freePort();
        JSONObject config = config(port);
        // Adds an outbound of type nuna-xray tagged xray, points the only rule at it, and gives
        // that tag an empty config in the nuna_xray list. The echo must still come back.
        config.getJSONArray("outbounds").put(new JSONObject().put("type", "nuna-xray").put("tag", "xray"));
        config.getJSONObject("route").getJSONArray("rules").getJSONObject(0).put("outbound", "xray");
        config.put("nuna_xray", new JSONArray().put(new JSONObject().put("tag", "xray").put("config", new JSONObject())));
        start(config.toString());
        assertEquals("running", nextState());
        try (ServerSocket echo = echoServer(); Socket client = socks(port, echo.getLocalPort())) {
            assertArrayEquals(HELLO, roundTrip(client));
        }
    }

    @Test
    public void aBridgeThatCannotBeTrustedEndsTheStart() throws Exception {
        // A descriptor that passes validation, since with it the start fails only at the transport
        // lookup below.
        JSONObject descriptor = new JSONObject().put("type", "nuna-cdn").put("tag", "cdn").put("server", "relay.example")
                .put("server_port", 443).put("uuid", "123e4567-e89b-12d3-a456-426614174000").put("sni", "www.yandex.ru")
                .put("public_key", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ").put("short_id", "0a1b")
                .put("token", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
        JSONObject cdn = config(freePort());
        cdn.getJSONArray("outbounds").put(descriptor);
        // Round-tripping through toString gives an independent copy, so editing it leaves cdn
        // untouched.
        JSONObject wrongPort = new JSONObject(cdn.toString());
        // Index 1 is the descriptor, because config() puts the direct outbound at index 0.
        wrongPort.getJSONArray("outbounds").getJSONObject(1).put("server_port", 8443);
        JSONObject noToken = new JSONObject(cdn.toString());
        noToken.getJSONArray("outbounds").getJSONObject(1).remove("token");
        // Combines an inbound tagged nuna-cdn-in with an xray outbound, which the start rejects as
        // cdn_reserved_tag.
        JSONObject reserved = config(freePort());
        reserved.getJSONArray("inbounds").getJSONObject(0).put("tag", "nuna-cdn-in");
        reserved.getJSONArray("outbounds").put(new JSONObject().put("type", "nuna-xray").put("tag", "xray"));
        reserved.put("nuna_xray", new JSONArray().put(new JSONObject().put("tag", "xray").put("config", new JSONObject())));
        assertStartFails(wrongPort, "cdn_invalid_descriptor");
        assertStartFails(noToken, "cdn_invalid_descriptor");
        assertStartFails(reserved, "cdn_reserved_tag");

        // Points nativeLibraryDir at an empty directory, so the transport binary cannot be found.
        File libraries = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other-lib");
        libraries.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libraries.getPath();
        assertStartFails(cdn, "cdn_transport_unavailable");
        // A file with the binary's name but different contents is found and then fails the
        // integrity check.
        Files.write(new File(libraries, "libnuna-cdn-poll.so").toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        assertStartFails(cdn, "cdn_binary_integrity");
    }

    /**
     * Every failed start still emits "starting" and then "stopped", and status reports the given
     * error code.
     */
    private void assertStartFails(JSONObject config, String error) throws Exception {
        start(config.toString());
        assertEquals("stopped", nextState());
        assertEquals(error, host.call("status", new JSObject()).data.getString("error"));
    }

    private void start(String config) throws Exception {
        // A null error means only that the command was accepted. The outcome arrives later as
        // state events.
        assertNull(host.call("start", new JSObject().put("config", config)).error);
        assertEquals("starting", nextState());
    }

    private String nextState() throws InterruptedException {
        // Waits up to 20 seconds, so a start that hangs fails the test with a clear message
        // instead of blocking.
        JSObject event = events.poll(20, TimeUnit.SECONDS);
        if (event == null) throw new AssertionError("no state event");
        return event.optString("state");
    }

    /** A tun inbound, a mixed inbound on the port, and a rule that sends it direct. */
    private static JSONObject config(int port) throws Exception {
        return new JSONObject()
                .put("inbounds", new JSONArray()
                        .put(new JSONObject().put("type", "tun").put("tag", "tun-in").put("address", new JSONArray().put("172.19.0.1/30")).put("auto_route", true))
                        .put(new JSONObject().put("type", "mixed").put("tag", "mixed-in").put("listen", "127.0.0.1").put("listen_port", port)))
                .put("outbounds", new JSONArray().put(new JSONObject().put("type", "direct").put("tag", "direct")))
                .put("route", new JSONObject().put("rules", new JSONArray()
                        .put(new JSONObject().put("inbound", new JSONArray().put("mixed-in")).put("outbound", "direct"))));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is released on return so the tunnel can
        // bind it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        }
    }

    private static ServerSocket echoServer() throws IOException {
        // Backlog 1 and a single accept, so the server echoes exactly one connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            try (Socket peer = server.accept()) {
                // Copies input back to output until the client closes its side.
                peer.getInputStream().transferTo(peer.getOutputStream());
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a blocked accept does not keep the JVM alive.
        echo.setDaemon(true);
        echo.start();
        return server;
    }

    /** A SOCKS5 client connected through the proxy on proxyPort to 127.0.0.1:target. */
    private static Socket socks(int proxyPort, int target) throws IOException {
        Socket socket = new Socket("127.0.0.1", proxyPort);
        // Any read that waits longer than 10 seconds throws, failing the test instead of hanging.
        socket.setSoTimeout(10_000);
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // SOCKS5 greeting: version 5, one method, and method 0 for no authentication. The two-byte
        // reply is read and ignored.
        out.write(new byte[] {5, 1, 0});
        in.readFully(new byte[2]);
        out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (target >> 8), (byte) target});
        byte[] reply = new byte[10];
        // An IPv4 reply is 10 bytes: version, status, reserved, address type, four address bytes
        // and two port bytes.
        in.readFully(reply);
        // Status 0 means the proxy connected to the target.
        assertEquals("SOCKS reply", 0, reply[1]);
        return socket;
    }

    private static byte[] roundTrip(Socket client) throws IOException {
        client.getOutputStream().write(HELLO);
        byte[] back = new byte[HELLO.length];
        // readFully blocks until all five bytes are back, or until the socket timeout throws.
        new DataInputStream(client.getInputStream()).readFully(back);
        return back;
    }
}
