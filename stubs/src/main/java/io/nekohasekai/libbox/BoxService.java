// Stand-in: the VPN engine (libbox), which can't be had here; only the members this project calls.
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a config: opens the TUN of its "tun" inbound through the platform, follows the default
 * interface, and serves its "socks" and "mixed" inbounds as SOCKS5 proxies, routing each
 * connection by route.rules to a "direct" or a "socks" outbound.
 */
public final class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong uploadTotal = new AtomicLong();
    private final AtomicLong downloadTotal = new AtomicLong();
    // Nothing is bound to an interface here; the monitor runs while the engine does.
    private final InterfaceUpdateListener defaultInterface = (name, index, expensive, constrained) -> { };

    /** One proxied connection: its target host, the outbound's tag and the rule that chose it. */
    public static final class Connection {
        private final String destination;
        private final String outbound;
        private final String rule;
        final List<Socket> sockets = new CopyOnWriteArrayList<>();

        Connection(String destination, String outbound, String rule) {
            this.destination = destination;
            this.outbound = outbound;
            this.rule = rule;
        }

        public String getDestination() {
            return destination;
        }

        public String getOutbound() {
            return outbound;
        }

        public String getRule() {
            return rule;
        }
    }

    public BoxService(String configContent, PlatformInterface platform) throws JSONException {
        config = new JSONObject(configContent);
        this.platform = platform;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            String type = inbound.optString("type");
            if (type.equals("tun")) platform.openTun(tunOptions(inbound));
            else if (type.equals("socks") || type.equals("mixed")) serve(inbound);
        }
        platform.startDefaultInterfaceMonitor(defaultInterface);
    }

    /** Stops serving, ends every connection and stops following the default interface. */
    public void close() throws Exception {
        for (ServerSocket listener : listeners) closeQuietly(listener);
        for (Connection connection : connections) {
            for (Socket socket : connection.sockets) closeQuietly(socket);
        }
        platform.closeDefaultInterfaceMonitor(defaultInterface);
    }

    public long getUploadTotal() {
        return uploadTotal.get();
    }

    public long getDownloadTotal() {
        return downloadTotal.get();
    }

    public List<Connection> getConnections() {
        return new ArrayList<>(connections);
    }

    private static TunOptions tunOptions(JSONObject inbound) throws JSONException {
        List<String> addresses = new ArrayList<>();
        JSONArray address = inbound.optJSONArray("address");
        for (int i = 0; address != null && i < address.length(); i++) addresses.add(address.getString(i));
        List<String> routes = new ArrayList<>();
        if (inbound.optBoolean("auto_route")) routes.add("0.0.0.0/0");
        return new TunOptions(inbound.optInt("mtu", 9000), addresses, routes);
    }

    private void serve(JSONObject inbound) throws IOException {
        ServerSocket server = new ServerSocket(inbound.optInt("listen_port"), 50,
                InetAddress.getByName(inbound.optString("listen", "127.0.0.1")));
        listeners.add(server);
        String tag = inbound.optString("tag", inbound.optString("type"));
        JSONArray users = inbound.optJSONArray("users");
        daemon(() -> {
            while (true) {
                Socket client;
                try {
                    client = server.accept();
                } catch (IOException closed) {
                    return;
                }
                daemon(() -> handle(client, tag, users));
            }
        });
    }

    /** Serves one SOCKS5 client: a greeting, a login when the inbound lists users, one CONNECT. */
    private void handle(Socket client, String inboundTag, JSONArray users) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Only SOCKS5 is served; sing-box's socks and mixed inbounds also accept SOCKS4, and
            // mixed accepts HTTP proxy requests as well.
            if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
            byte[] methods = readBytes(in, in.readUnsignedByte());
            int method = users == null ? 0 : 2;
            boolean offered = false;
            for (byte m : methods) offered |= m == method;
            out.write(new byte[] {5, (byte) (offered ? method : 0xff)});
            if (!offered) throw new IOException("no acceptable method");
            if (method == 2) {
                in.readUnsignedByte();
                String username = readString(in);
                String password = readString(in);
                boolean known = false;
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    known |= username.equals(user.optString("username")) && password.equals(user.optString("password"));
                }
                out.write(new byte[] {1, (byte) (known ? 0 : 1)});
                if (!known) throw new IOException("bad credentials");
            }
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int addressType = in.readUnsignedByte();
            String host;
            if (addressType == 3) host = readString(in);
            else if (addressType == 1 || addressType == 4) host = InetAddress.getByAddress(readBytes(in, addressType == 1 ? 4 : 16)).getHostAddress();
            else throw reply(out, 8, "address type " + addressType);
            int port = in.readUnsignedShort();
            // Only CONNECT is served, and any other command, UDP ASSOCIATE included, gets status
            // 7; sing-box's socks inbound relays UDP too.
            if (command != 1) throw reply(out, 7, "command " + command);
            String[] route = route(inboundTag);
            Socket remote;
            try {
                remote = connect(route[0], host, port);
            } catch (Exception e) {
                throw reply(out, 5, e.getMessage());
            }
            reply(out, 0, null);
            relay(client, remote, new Connection(host, route[0], route[1]));
        } catch (Exception e) {
            closeQuietly(client);
        }
    }

    private static IOException reply(OutputStream out, int status, String message) throws IOException {
        out.write(new byte[] {5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        return new IOException(message);
    }

    /**
     * The outbound's tag and the rule, for a connection on the inbound: the first rule whose
     * "inbound" names it, else route.final, else the first outbound.
     */
    private String[] route(String inboundTag) throws JSONException {
        JSONObject route = config.optJSONObject("route");
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            Object inbound = rule.opt("inbound");
            // Only the rule's inbound field is compared, and any other match fields in the rule
            // are ignored, whereas sing-box needs them to match as well.
            boolean names = inboundTag.equals(inbound);
            for (int j = 0; inbound instanceof JSONArray && j < ((JSONArray) inbound).length(); j++) {
                names |= inboundTag.equals(((JSONArray) inbound).optString(j));
            }
            if (names && rule.has("outbound")) {
                return new String[] {rule.getString("outbound"), "inbound=" + inboundTag + " => " + rule.getString("outbound")};
            }
        }
        if (route != null && route.has("final")) return new String[] {route.getString("final"), "final"};
        return new String[] {config.getJSONArray("outbounds").getJSONObject(0).optString("tag"), "default"};
    }

    private Socket connect(String tag, String host, int port) throws Exception {
        JSONArray outbounds = config.getJSONArray("outbounds");
        JSONObject outbound = null;
        for (int i = 0; i < outbounds.length(); i++) {
            if (tag.equals(outbounds.getJSONObject(i).optString("tag"))) outbound = outbounds.getJSONObject(i);
        }
        String type = outbound == null ? "" : outbound.optString("type");
        Socket socket = new Socket();
        try {
            if (type.equals("direct")) {
                socket.connect(new InetSocketAddress(resolve(host), port), 10_000);
            } else if (type.equals("socks")) {
                socket.connect(new InetSocketAddress(resolve(outbound.getString("server")), outbound.getInt("server_port")), 10_000);
                socksConnect(socket, outbound.optString("username", null), outbound.optString("password", null), host, port);
            } else {
                // Only direct and socks outbounds connect here, and any other type fails the
                // connection, though sing-box supports many more.
                throw new IOException("outbound " + tag + " of type " + type + " is not supported");
            }
        } catch (Exception e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    /** An address literal as it is; a domain through the platform's DNS transport. */
    private InetAddress resolve(String host) throws Exception {
        if (host.matches("[0-9.]+") || host.contains(":")) return InetAddress.getByName(host);
        ExchangeContext ctx = new ExchangeContext();
        platform.localDNSTransport().lookup(ctx, "ip", host);
        String addresses = ctx.addresses;
        if (ctx.code != 0 || addresses == null || addresses.isEmpty()) throw new UnknownHostException(host);
        return InetAddress.getByName(addresses.split("\n")[0]);
    }

    /** The client side of SOCKS5: a login when a username is given, then CONNECT host:port. */
    private static void socksConnect(Socket socket, String username, String password, String host, int port) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        int method = username == null ? 0 : 2;
        out.write(new byte[] {5, 1, (byte) method});
        if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != method) throw new IOException("socks method refused");
        if (method == 2) {
            ByteArrayOutputStream login = new ByteArrayOutputStream();
            login.write(1);
            writeString(login, username);
            writeString(login, password);
            out.write(login.toByteArray());
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0) throw new IOException("socks login refused");
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[] {5, 1, 0, 3});
        writeString(request, host);
        request.write(port >> 8);
        request.write(port);
        out.write(request.toByteArray());
        in.readUnsignedByte();
        int status = in.readUnsignedByte();
        in.readUnsignedByte();
        int addressType = in.readUnsignedByte();
        readBytes(in, (addressType == 3 ? in.readUnsignedByte() : addressType == 4 ? 16 : 4) + 2);
        if (status != 0) throw new IOException("socks connect failed: " + status);
    }

    /** Copies both ways, counting the bytes, until both sides are done; the connection is live meanwhile. */
    private void relay(Socket client, Socket remote, Connection connection) throws InterruptedException {
        connection.sockets.add(client);
        connection.sockets.add(remote);
        connections.add(connection);
        try {
            Thread up = daemon(() -> pipe(client, remote, uploadTotal));
            pipe(remote, client, downloadTotal);
            up.join();
        } finally {
            closeQuietly(client);
            closeQuietly(remote);
            connections.remove(connection);
        }
    }

    private static void pipe(Socket from, Socket to, AtomicLong total) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int read; (read = in.read(buffer)) >= 0;) {
                total.addAndGet(read);
                out.write(buffer, 0, read);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(readBytes(in, in.readUnsignedByte()), StandardCharsets.UTF_8);
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, "libbox");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
