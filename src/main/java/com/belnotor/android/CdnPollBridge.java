/*
 * Starts a bundled native helper process that carries traffic over a CDN relay, runs up to 32 xray
 * configs, or does both, then rewrites the caller's JSON proxy config so the affected outbounds
 * reach the helper through loopback SOCKS endpoints. Companion.start validates the descriptors,
 * checks the binary's SHA-256 against a bundled table, makes one random password and several
 * loopback ports, and writes a one-line JSON config to the child's stdin. It then polls until
 * every listener accepts connections. Only after that do assemble and the route-rule edits run.
 * The returned bridge owns the process: close stops it, and watch reports an exit that close did
 * not cause.
 */
package com.belnotor.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;

/**
 * Holds the running helper process and the loopback port callers use to reach it; close is
 * idempotent and is also used by start to undo a failed launch.
 */
public final class CdnPollBridge implements Closeable {
    /**
     * Both reserved tags start with "nuna-cdn-", which start rejects in existing entries, so the
     * outbound and inbound added here cannot clash with user tags.
     */
    private static final String PROXY_OUT = "nuna-cdn-transport";
    private static final String DIRECT_IN = "nuna-cdn-direct-in";
    /**
     * Used by validate to require the token to be exactly 64 hex characters.
     */
    private static final Regex hex64 = new Regex("[0-9a-fA-F]{64}");
    private final Process process;
    private final int port;
    /**
     * Set once by close; awaitExit reads it to tell a requested shutdown from an unexpected exit.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    public CdnPollBridge(Process process, int port, DefaultConstructorMarker marker) { this(process, port); }
    private CdnPollBridge(Process process, int port) { this.process = process; this.port = port; }
    public static void runAwaitExit(CdnPollBridge bridge, Function0 onExit) { awaitExit(bridge, onExit); }
    /**
     * Blocks until the process ends, then calls onExit unless close already ran. An exception from
     * waitFor is swallowed, so the closed check and the callback still run in that case.
     */
    private static void awaitExit(CdnPollBridge bridge, Function0 onExit) {
        Intrinsics.checkNotNullParameter(bridge, "this$0");
        Intrinsics.checkNotNullParameter(onExit, "$onExit");
        try { bridge.process.waitFor(); } catch (Throwable e) { ResultKt.createFailure(e); }
        if (!bridge.closed.get()) onExit.invoke();
    }
    /**
     * compareAndSet lets only the first call act. Closing stdin first lets the child see end of
     * input; errors there are ignored so destroy is always reached.
     */
    @Override public void close() { if (!closed.compareAndSet(false, true)) return; try { process.getOutputStream().close(); } catch (Throwable e) { ResultKt.createFailure(e); }
        process.destroy(); }
    /**
     * The first entry of start's port list: the transport port when a CDN descriptor exists,
     * otherwise the first xray listener port.
     */
    public final int getPort() { return port; }
    /**
     * The thread is a daemon, so waiting on the process never keeps the runtime alive by itself.
     */
    public final void watch(Function0 onExit) { Intrinsics.checkNotNullParameter(onExit, "onExit"); Thread t = new Thread(new BridgeExitWatch(this, onExit), "nuna-cdn-watch"); t.setDaemon(true); t.start(); }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) { this(); }
        private Companion() {}
        public static void runDrainInput(Process process) { drainInput(process); }
        /**
         * Reads and discards the child's merged stdout and stderr until end of stream, so a full
         * pipe cannot block the child. Read errors end the loop quietly, and the stream is closed
         * either way.
         */
        private static void drainInput(Process process) {
            InputStream stream = process.getInputStream();
            try { byte[] buffer = new byte[1024]; try { while (stream.read(buffer) >= 0) {} } catch (Throwable e) { ResultKt.createFailure(e); } } catch (Throwable e) { CloseableKt.closeFinally(stream, e); throw e; }
            CloseableKt.closeFinally(stream, null);
        }
        /**
         * Turns a validated nuna-cdn descriptor into a vless outbound with REALITY TLS whose
         * traffic detours through a new SOCKS outbound to transportPort. It also adds an
         * authenticated SOCKS inbound on directPort and a route rule sending it to "direct". The
         * config must already contain outbounds, inbounds and route.rules.
         */
        public final void assemble(JSONObject json, int i, JSONObject d, int directPort, int transportPort, String password) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "config"); Intrinsics.checkNotNullParameter(d, "d"); Intrinsics.checkNotNullParameter(password, "password");
            JSONArray outbounds = json.getJSONArray("outbounds");
            JSONObject tls = new JSONObject().put("enabled", true).put("server_name", d.getString("sni")).put("utls", new JSONObject().put("enabled", true).put("fingerprint", "chrome")).put("reality", new JSONObject().put("enabled", true).put("public_key", d.getString("public_key")).put("short_id", d.getString("short_id")));
            // put(i, …) overwrites the descriptor at its own index, so the outbound keeps its
            // position and the descriptor's tag.
            outbounds.put(i, new JSONObject().put("type", "vless").put("tag", d.getString("tag")).put("server", d.getString("server")).put("server_port", 443).put("uuid", d.getString("uuid")).put("flow", "xtls-rprx-vision").put("packet_encoding", "xudp").put("tls", tls).put("detour", PROXY_OUT));
            outbounds.put(new JSONObject().put("type", "socks").put("tag", PROXY_OUT).put("server", "127.0.0.1").put("server_port", transportPort).put("version", "5").put("username", "nuna").put("password", password));
            // The helper's "direct" setting points at this inbound, and both sides use the same
            // user "nuna" and the shared password.
            json.getJSONArray("inbounds").put(new JSONObject().put("type", "socks").put("tag", DIRECT_IN).put("listen", "127.0.0.1").put("listen_port", directPort).put("users", new JSONArray().put(new JSONObject().put("username", "nuna").put("password", password))));
            JSONObject route = json.getJSONObject("route");
            JSONArray rules = route.getJSONArray("rules");
            // The new rule is placed first, and the existing rules are copied after it in their
            // old order.
            JSONArray rewritten = new JSONArray().put(new JSONObject().put("inbound", new JSONArray().put(DIRECT_IN)).put("outbound", "direct"));
            for (int index = 0, count = rules.length(); index < count; index++) rewritten.put(rules.get(index));
            route.put("rules", rewritten);
        }
        /**
         * Returns null, and starts nothing, when the config has neither a nuna-cdn outbound nor a
         * nuna_xray array.
         */
        public final CdnPollBridge start(Context context, JSONObject json) throws java.io.IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
            Intrinsics.checkNotNullParameter(context, "context"); Intrinsics.checkNotNullParameter(json, "config");
            JSONArray outbounds = json.getJSONArray("outbounds");
            IntRange outboundIndexes = RangesKt.until(0, outbounds.length());
            ArrayList cdnIndexes = new ArrayList();
            for (Iterator it = outboundIndexes.iterator(); it.hasNext();) {
                Object item = it.next();
                if (Intrinsics.areEqual(outbounds.getJSONObject(((Number) item).intValue()).optString("type"), "nuna-cdn")) cdnIndexes.add(item);
            }
            // The key is removed from the config in every case; a value that is not a JSONArray is
            // dropped and treated as absent.
            Object xrays = json.remove("nuna_xray");
            JSONArray xraysInput = null;
            if (xrays instanceof JSONArray) xraysInput = (JSONArray) xrays;
            if (cdnIndexes.isEmpty() && xraysInput == null) return null;
            // Allows at most one CDN outbound and, when present, between 1 and 32 xray entries.
            if (cdnIndexes.size() > 1 || (xraysInput != null && (xraysInput.length() < 1 || xraysInput.length() > 32))) throw new IllegalArgumentException("cdn_invalid_descriptor");
            Integer cdnObject = (Integer) (cdnIndexes.isEmpty() ? null : cdnIndexes.get(0));
            JSONObject cdn = ((cdnObject != null ? cdnObject : -1) >= 0) ? outbounds.getJSONObject((cdnObject != null ? cdnObject : -1)) : null;
            if (cdn != null) validate(cdn);
            // Any existing outbound or inbound tag with the "nuna-cdn-" prefix is refused, because
            // this code adds entries with such tags.
            for (String section : ArraysKt.asList(new String[] {"outbounds", "inbounds"})) {
                JSONArray entries = json.getJSONArray(section);
                IntIterator it = RangesKt.until(0, entries.length()).iterator();
                while (it.hasNext()) if (entries.getJSONObject(it.nextInt()).optString("tag").startsWith("nuna-cdn-")) throw new IllegalArgumentException("cdn_reserved_tag");
            }
            String library = context.getApplicationInfo().nativeLibraryDir;
            File binary = new File(library, "libnuna-cdn-poll.so");
            if (!binary.isFile()) throw new IllegalArgumentException("cdn_transport_unavailable");
            // The asset is a JSON object whose values are hex SHA-256 strings; its keys are
            // ignored, and any one matching value is enough.
            InputStream descriptor = context.getAssets().open("cdn-poll-sha256.json");
            Intrinsics.checkNotNullExpressionValue(descriptor, "open(...)");
            BufferedReader reader = new BufferedReader(new InputStreamReader(descriptor, Charsets.UTF_8), 8 * 1024);
            JSONObject expected;
            try { expected = new JSONObject(TextStreamsKt.readText(reader)); } catch (Throwable e) { CloseableKt.closeFinally(reader, e); throw e; }
            reader.close();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            InputStream source = new FileInputStream(binary);
            // Hashes the file in 64 KiB chunks so the whole binary is never held in memory.
            try { byte[] buffer = new byte[65536]; while (true) { int read = source.read(buffer); if (read < 0) break; digest.update(buffer, 0, read); } } catch (Throwable e) { CloseableKt.closeFinally(source, e); throw e; }
            source.close();
            byte[] actualBytes = digest.digest();
            Intrinsics.checkNotNullExpressionValue(actualBytes, "digest(...)");
            // Formats each byte as two lowercase hex digits, so a digest starting with bytes 0x0A
            // and 0xFF begins "0aff". The match below is exact string equality, so an uppercase
            // expected value would not match.
            String actual = ArraysKt.joinToString(actualBytes, "", "", "", -1, "...", value -> String.format("%02x", value));
            Iterator keys = expected.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            // The bundled binary must match one of the known hashes.
            boolean trusted = false;
            while (keys.hasNext()) if (Intrinsics.areEqual(expected.getString((String) keys.next()), actual)) { trusted = true; break; }
            if (!trusted) throw new IllegalArgumentException("cdn_binary_integrity");
            // 24 random bytes give a 48-character hex password, shared by every SOCKS endpoint and
            // the helper's config.
            byte[] secretBytes = new byte[24];
            new SecureRandom().nextBytes(secretBytes);
            String password = ArraysKt.joinToString(secretBytes, "", "", "", -1, "...", value -> String.format("%02x", value));
            // Reserve two free loopback ports: one for the direct inbound, one for the transport listener.
            ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            int directPort;
            int transportPort;
            try {
                // Both sockets are open at the same time, so the two ports are distinct; both are
                // closed before the child binds them.
                ServerSocket second = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                try { directPort = socket.getLocalPort(); transportPort = second.getLocalPort(); } catch (Throwable e) { CloseableKt.closeFinally(second, e); throw e; }
                second.close();
            } catch (Throwable e) { CloseableKt.closeFinally(socket, e); throw e; }
            socket.close();
            // When cdn is null, nuna_xray is present, so this object is emitted only if a CDN
            // descriptor exists, and the empty token never reaches the child.
            JSONObject configuration = new JSONObject().put("mode", "client").put("listen", "127.0.0.1:" + transportPort).put("endpoint", "https://relay.example").put("token", cdn != null ? cdn.getString("token") : "").put("username", "nuna").put("password", password).put("parent_pipe", true).put("direct", "127.0.0.1:" + directPort).put("direct_username", "nuna").put("direct_password", password);
            // Keeps the order of the listener ports: the transport port first when there is a CDN
            // descriptor, then one port for each xray entry in input order.
            List ports = new ArrayList();
            if (cdn != null) ports.add(transportPort);
            JSONArray xrayConfigs = new JSONArray();
            if (xraysInput != null) {
                int xrayIndex = 0;
                for (int xrayCount = xraysInput.length(); xrayIndex < xrayCount; xrayIndex++) {
                    JSONObject item = xraysInput.getJSONObject(xrayIndex);
                    String tag = item.getString("tag");
                    IntRange indexes = RangesKt.until(0, outbounds.length());
                    Object found = null;
                    boolean collected = false;
                    for (Iterator it = indexes.iterator(); it.hasNext();) {
                        Object element = it.next();
                        // Each xray entry must match exactly one outbound with both its tag and
                        // type "nuna-xray"; zero or several matches throw.
                        if (Intrinsics.areEqual(outbounds.getJSONObject(((Number) element).intValue()).optString("tag"), tag) && Intrinsics.areEqual(outbounds.getJSONObject(((Number) element).intValue()).optString("type"), "nuna-xray")) {
                            if (collected) throw new IllegalArgumentException("Collection contains more than one matching element.");
                            found = element; collected = true;
                        }
                    }
                    if (!collected) throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    int listenerPort;
                    // The probe socket is closed at once, so the system may return a port already
                    // chosen; the next check rejects such a repeat.
                    ServerSocket candidate = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                    try { listenerPort = candidate.getLocalPort(); } catch (Throwable e) { CloseableKt.closeFinally(candidate, e); throw e; }
                    candidate.close();
                    if (listenerPort == directPort || ports.contains(listenerPort)) throw new IllegalArgumentException("xray_listener_conflict");
                    ports.add(listenerPort);
                    int targetIndex = (found != null ? (Integer) found : -1);
                    // The nuna-xray placeholder is replaced in place by a SOCKS outbound to that
                    // listener, keeping its tag.
                    outbounds.put(targetIndex, new JSONObject().put("type", "socks").put("tag", tag).put("server", "127.0.0.1").put("server_port", listenerPort).put("version", "5").put("username", "nuna").put("password", password));
                    xrayConfigs.put(new JSONObject().put("port", listenerPort).put("config", item.getJSONObject("config")));
                }
            }
            // With xrays the helper runs in "bundle" mode: it listens on the first port, gets each
            // xray config with its port, and nests the CDN client config under "cdn" when there is
            // one.
            JSONObject emitted = xraysInput == null ? configuration : new JSONObject().put("mode", "bundle").put("listen", "127.0.0.1:" + CollectionsKt.first(ports)).put("password", password).put("parent_pipe", true).put("direct", "127.0.0.1:" + directPort).put("direct_username", "nuna").put("direct_password", password).put("xrays", xrayConfigs);
            if (xraysInput != null && cdn != null) emitted.put("cdn", configuration);
            ProcessBuilder builder = new ProcessBuilder(binary.getAbsolutePath()).redirectErrorStream(true);
            Map<String, String> environment = builder.environment();
            Intrinsics.checkNotNullExpressionValue(environment, "environment(...)");
            // Gives the child a colon-separated list of the system CA certificate directories for
            // its TLS checks.
            environment.put("SSL_CERT_DIR", "/apex/com.android.conscrypt/cacerts:/system/etc/security/cacerts");
            Process starting = builder.start();
            // The bridge port and the bundle "listen" address both come from the first of ports, so they
            // stay equal. The list is never empty here: it holds either the transport port or at
            // least one xray port.
            CdnPollBridge bridge = new CdnPollBridge(starting, ((Number) CollectionsKt.first(ports)).intValue());
            // Any exception from here on closes the bridge, which stops the child, before it is
            // rethrown.
            try {
                OutputStream input = starting.getOutputStream();
                // The config goes out as one line ending in a newline; stdin stays open until
                // close.
                byte[] bytes = (emitted + "\n").getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                input.write(bytes);
                starting.getOutputStream().flush();
                Thread output = new Thread(new BridgeOutputDrain(starting), "nuna-cdn-output");
                output.setDaemon(true);
                output.start();
                // Startup may take at most 3 seconds, measured with the monotonic nanoTime clock.
                long deadline = System.nanoTime() + 3_000_000_000L;
                // Wait until every listener port accepts connections; fail if the process exits first.
                waiting:
                while (true) {
                    boolean exited;
                    // exitValue throws while the process is still running, so reaching the next
                    // statement means it has exited.
                    try { starting.exitValue(); exited = true; } catch (Throwable e) { exited = false; }
                    if (exited) throw new IllegalStateException("cdn_transport_start_failed");
                    // Each port gets a 50 ms connect attempt. On the first failure the loop sleeps
                    // 20 ms and restarts from the exit check, so it ends only when every port
                    // answers in one pass. For example, a port that never opens fails with the
                    // timeout after about 3 seconds.
                    for (Object entry : ports) {
                        int candidatePort = ((Number) entry).intValue();
                        boolean reachable;
                        try {
                            Socket probe = new Socket();
                            try { probe.connect(new InetSocketAddress("127.0.0.1", candidatePort), 50); } catch (Throwable e) { CloseableKt.closeFinally(probe, e); throw e; }
                            probe.close();
                            reachable = true;
                        } catch (Throwable e) { reachable = false; }
                        if (!reachable) {
                            if (System.nanoTime() >= deadline) throw new IllegalStateException("cdn_transport_start_timeout");
                            Thread.sleep(20L);
                            continue waiting;
                        }
                    }
                    break;
                }
                JSONArray rules;
                // Without a CDN descriptor, only the direct inbound and its leading route rule are
                // added; no outbound is replaced.
                if (cdn != null) assemble(json, (cdnObject != null ? cdnObject : -1), cdn, directPort, transportPort, password);
                else {
                    json.getJSONArray("inbounds").put(new JSONObject().put("type", "socks").put("tag", DIRECT_IN).put("listen", "127.0.0.1").put("listen_port", directPort).put("users", new JSONArray().put(new JSONObject().put("username", "nuna").put("password", password))));
                    rules = json.getJSONObject("route").getJSONArray("rules");
                    JSONArray rewritten = new JSONArray().put(new JSONObject().put("inbound", new JSONArray().put(DIRECT_IN)).put("outbound", "direct"));
                    for (int index = 0, count = rules.length(); index < count; index++) rewritten.put(rules.get(index));
                    json.getJSONObject("route").put("rules", rewritten);
                }
                // The flag key is removed either way, and only a Boolean true enables
                // fragmentation.
                if (Intrinsics.areEqual(json.remove("nuna_xray_fragmentation"), Boolean.TRUE)) {
                    rules = json.getJSONObject("route").getJSONArray("rules");
                    for (int index = 0, count = rules.length(); index < count; index++) {
                        JSONObject rule = rules.getJSONObject(index);
                        // Only the first inbound name is compared, which matches the rule
                        // prepended above. That rule gains TLS fragmentation with a 500 ms
                        // fallback delay.
                        JSONArray inbound = rule.optJSONArray("inbound");
                        if (Intrinsics.areEqual(inbound != null ? inbound.optString(0) : null, DIRECT_IN)) rule.put("action", "route").put("tls_fragment", true).put("tls_fragment_fallback_delay", "500ms");
                    }
                }
                return bridge;
            } catch (Exception e) { bridge.close(); throw e; }
        }
        /**
         * Checks that a CDN descriptor has exactly these nine keys, no more and no fewer, and a
         * fixed value or format for each. Any failure throws the same "cdn_invalid_descriptor"
         * error.
         */
        public final void validate(JSONObject d) throws JSONException {
            Intrinsics.checkNotNullParameter(d, "d");
            Set fields = SetsKt.setOf("type", "tag", "server", "server_port", "uuid", "sni", "public_key", "short_id", "token");
            Iterator keys = d.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            Set present = new LinkedHashSet();
            while (keys.hasNext()) present.add(keys.next());
            // The type must be "nuna-cdn", the tag must be non-empty without the reserved prefix,
            // and server and port must equal the fixed relay host and 443.
            if (!present.equals(fields) || !Intrinsics.areEqual(d.getString("type"), "nuna-cdn") || d.getString("tag").length() <= 0 || d.getString("tag").startsWith("nuna-cdn-") || !Intrinsics.areEqual(d.getString("server"), "relay.example") || d.getInt("server_port") != 443) throw new IllegalArgumentException("cdn_invalid_descriptor");
            Pattern uuidPattern = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
            Intrinsics.checkNotNullExpressionValue(uuidPattern, "compile(...)");
            // The uuid must use the 8-4-4-4-12 hex layout, and the SNI must equal one fixed host
            // name.
            if (!uuidPattern.matcher(d.getString("uuid")).matches() || !Intrinsics.areEqual(d.getString("sni"), "www.yandex.ru")) throw new IllegalArgumentException("cdn_invalid_descriptor");
            // The key must be 43 URL-safe Base64 characters, the unpadded length of 32 bytes.
            Pattern keyPattern = Pattern.compile("[0-9A-Za-z_-]{43}");
            Intrinsics.checkNotNullExpressionValue(keyPattern, "compile(...)");
            if (!keyPattern.matcher(d.getString("public_key")).matches()) throw new IllegalArgumentException("cdn_invalid_descriptor");
            // Zero to eight hex byte pairs, so the empty string and any even length up to 16 pass.
            Pattern shortPattern = Pattern.compile("([0-9a-fA-F]{2}){0,8}");
            Intrinsics.checkNotNullExpressionValue(shortPattern, "compile(...)");
            if (!shortPattern.matcher(d.getString("short_id")).matches() || !hex64.matches(d.getString("token"))) throw new IllegalArgumentException("cdn_invalid_descriptor");
        }
    }

    /**
     * Single shared instance through which start, assemble and validate are called.
     */
    public static final Companion Companion = new Companion(null);
}
