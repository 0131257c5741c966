/*
 * Runs the device VPN as a foreground VpnService that hosts the libbox engine and serves as its
 * PlatformInterface, so the engine calls back here to open the TUN, get a DNS transport and watch
 * the default network. Start, stop, revoke and destroy are serialized on one static worker thread,
 * where opens and teardowns run in the order they were queued. The gates and counters are static
 * and outlive any single service instance. lastGeneration numbers each START and executions
 * numbers each teardown attempt. The shared Companion publishes the live Tunnel, the traffic
 * totals, the last error and state changes to readers on other threads.
 */
package com.belnotor.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.TunOptions;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The VPN. START opens a tunnel for a config on the worker thread; STOP, a revoke or the end of
 * the service tears it down. VpnGenerationGate keeps one tunnel live: a STOP or a newer START
 * tombstones the older generation, so a start that they overtook can't commit.
 */
public final class BelnoTorService extends VpnService implements PlatformInterface {
    private static final String START = "com.belnotor.android.action.START";
    private static final String STOP = "com.belnotor.android.action.STOP";
    private static final String CHANNEL = "vpn";
    private static final VpnGenerationGate generations = new VpnGenerationGate();
    private static final CallbackEpochGate<Tunnel> bridgeWatches = new CallbackEpochGate<Tunnel>();
    /**
     * Generation ids start at 1, because incrementAndGet on the initial 0 returns 1.
     */
    private static final AtomicLong lastGeneration = new AtomicLong();
    /**
     * Each teardown attempt takes a fresh number, which the gate uses to tell the owning attempt
     * from stale ones.
     */
    private static final AtomicInteger executions = new AtomicInteger();
    // Opens and tears down tunnels one at a time, in the order the commands came.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set only while open runs on the worker, so that openTun, which the engine calls during
     * box.start, can store the TUN in the tunnel being built.
     */
    private Tunnel opening;

    /** What one generation opened; its teardown closes each part. */
    private static final class Tunnel {
        final long generation;
        CdnPollBridge bridge;
        BoxService box;
        ParcelFileDescriptor tun;

        Tunnel(long generation) {
            this.generation = generation;
        }
    }

    /**
     * State shared by every service instance and read from other threads. The volatile fields are
     * written by open, by teardown and by callers.
     */
    public static final class Companion {
        private volatile String lastError;
        private volatile Function1 stateListener;
        private volatile String pendingConfig;
        private volatile Tunnel live;
        private volatile long upTotal;
        private volatile long downTotal;

        private Companion() {
        }

        public boolean getRunning() {
            return live != null;
        }

        public String getLastError() {
            return lastError;
        }

        /** The listener hears each state: "starting", "running", "stopped". */
        public void setStateListener(Function1 listener) {
            stateListener = listener;
        }

        public void setPendingConfig(String config) {
            pendingConfig = config;
        }

        /** Bytes sent through the live tunnel, else through the last one. */
        public long getUpTotal() {
            // live is read once into a local, so a teardown that nulls it between the check and
            // the call cannot affect this read.
            Tunnel tunnel = live;
            return tunnel != null ? tunnel.box.getUploadTotal() : upTotal;
        }

        public long getDownTotal() {
            Tunnel tunnel = live;
            return tunnel != null ? tunnel.box.getDownloadTotal() : downTotal;
        }

        /** The live connections: target host, outbound tag, rule. */
        public List<Triple> connectionsSnapshot() {
            List<Triple> connections = new ArrayList<Triple>();
            Tunnel tunnel = live;
            // With no live tunnel the result is an empty list, not null.
            if (tunnel == null) return connections;
            for (BoxService.Connection c : tunnel.box.getConnections()) {
                connections.add(new Triple(c.getDestination(), c.getOutbound(), c.getRule()));
            }
            return connections;
        }

        void setState(String state) {
            Function1 listener = stateListener;
            // The listener runs on the calling thread, which for open and teardown is the worker.
            if (listener != null) listener.invoke(state);
        }
    }

    public static final Companion Companion = new Companion();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it falls through to the return and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (START.equals(action)) {
            String extra = intent.getStringExtra("config");
            // The intent extra wins. pendingConfig is only the fallback, and it stays set
            // afterwards.
            String config = extra != null ? extra : Companion.pendingConfig;
            // Called at once, before any queued work, because a service started with
            // startForegroundService must call startForeground promptly.
            startForeground(1, notification());
            // halt queues the old tunnel's teardown before the open queued below. On the single
            // worker the old tunnel therefore closes, and its generation clears, before the new
            // one tries to register.
            halt();
            // If the previous START got 3, this one gets 4. The halt above tombstoned only 3.
            long generation = lastGeneration.incrementAndGet();
            worker.execute(() -> open(generation, startId, config));
        } else if (STOP.equals(action)) {
            halt();
            // Queued behind the teardown, so the service stops only once the teardown is done.
            // stopSelf(startId) does nothing if a later command has arrived since.
            worker.execute(() -> stopSelf(startId));
        }
        // Once the system kills the process, the service is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Revocation tears down exactly as STOP does, then stops the service after the teardown on
        // the worker.
        halt();
        worker.execute(this::stopSelf);
    }

    @Override
    public void onDestroy() {
        // halt only queues the teardown, so it finishes on the worker after this call returns.
        halt();
        super.onDestroy();
    }

    /** Tears down the live tunnel, and keeps a start that has not gone live from committing. */
    private void halt() {
        // Null when no generation is registered, or when its teardown has already begun.
        Long generation = generations.tileStopGeneration();
        int execution = executions.incrementAndGet();
        // Only the attempt that wins beginTeardown queues a teardown, so a second halt for the
        // same generation queues nothing.
        if (generation != null && generations.beginTeardown(generation, execution)) {
            worker.execute(() -> generations.finishTeardown(generation, execution, () -> teardown(Companion.live)));
        }
        // Marks the newest START so that, if it has not registered yet, it can no longer register
        // or commit.
        generations.tombstone(lastGeneration.get());
    }

    private void open(long generation, int startId, String config) {
        // A later START or a STOP came before this start could register.
        if (!generations.register(generation)) return;
        // Reached only after registration succeeds, so a start that was overtaken emits no state
        // at all.
        Companion.setState("starting");
        Tunnel tunnel = new Tunnel(generation);
        try {
            JSONObject json = new JSONObject(config);
            // Must be set before box.start, because that is when the engine calls openTun.
            opening = tunnel;
            tunnel.bridge = CdnPollBridge.Companion.start(this, json);
            tunnel.box = new BoxService(json.toString(), this);
            tunnel.box.start();
            // commit runs the publishing step only while this generation is still current and no
            // teardown has begun. When it returns false, the code falls through and closes what
            // this start opened.
            boolean committed = generations.commit(generation, () -> {
                Companion.live = tunnel;
                // A successful start clears the error left by any earlier failure.
                Companion.lastError = null;
                // Only a tunnel with a bridge has a program exit to watch.
                if (tunnel.bridge != null) watch(tunnel);
                Companion.setState("running");
                return Unit.INSTANCE;
            });
            if (committed) return;
        } catch (Exception e) {
            // Holds the exception's message, or its toString when the message is null, until a
            // later commit clears it.
            Companion.lastError = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Cleared on every path, whether the start committed, failed or was overtaken.
            opening = null;
        }
        // The start failed, or a STOP overtook it: what it opened is closed here.
        int execution = executions.incrementAndGet();
        // If a halt already owns this generation's teardown, claimStop hands ownership to this
        // attempt. The halt's queued finishTeardown, carrying its older number, then does nothing.
        if (!generations.beginTeardown(generation, execution)) generations.claimStop(generation, execution);
        // teardown returns true, which lets the gate retire this generation.
        generations.finishTeardown(generation, execution, () -> teardown(tunnel));
        stopSelf(startId);
    }

    /** An exit of the bridge's program that close() did not cause ends the tunnel with an error. */
    private void watch(Tunnel tunnel) {
        // Each watch gets a new epoch. teardown clears the gate before it closes the bridge, so an
        // exit caused by close() finds its epoch stale and does nothing.
        long epoch = bridgeWatches.activate(tunnel);
        tunnel.bridge.watch(() -> {
            int execution = executions.incrementAndGet();
            // isCurrent compares the tunnel by identity. beginTeardown fails if a halt has already
            // claimed this generation.
            if (!bridgeWatches.isCurrent(epoch, tunnel) || !generations.beginTeardown(tunnel.generation, execution)) return Unit.INSTANCE;
            Companion.lastError = "cdn_transport_exited";
            worker.execute(() -> {
                generations.finishTeardown(tunnel.generation, execution, () -> teardown(tunnel));
                // stopSelf() without an id stops the service regardless of any commands that came
                // since.
                stopSelf();
            });
            return Unit.INSTANCE;
        });
    }

    /** Closes the engine (which stops the network monitor), the bridge and the TUN. */
    private Boolean teardown(Tunnel tunnel) {
        // Must come before bridge.close below, so the exit that close causes is ignored by watch.
        bridgeWatches.clear();
        if (tunnel.box != null) {
            // Totals are copied before close, so getUpTotal and getDownTotal keep reporting them
            // after live becomes null.
            Companion.upTotal = tunnel.box.getUploadTotal();
            Companion.downTotal = tunnel.box.getDownloadTotal();
            try {
                // Failures are swallowed, so the bridge and the TUN still get closed.
                tunnel.box.close();
            } catch (Exception ignored) {
            }
        }
        if (tunnel.bridge != null) tunnel.bridge.close();
        if (tunnel.tun != null) {
            try {
                tunnel.tun.close();
            } catch (IOException ignored) {
            }
        }
        Companion.live = null;
        Companion.setState("stopped");
        return Boolean.TRUE;
    }

    private Notification notification() {
        String name = getString(AppResources.string.app_name);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist from API 26. Creating one with an id that already exists leaves that
            // channel in place.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Marked ongoing, so the user cannot swipe the notification away while the service runs.
        return builder.setSmallIcon(AppResources.mipmap.ic_launcher).setContentTitle(name).setOngoing(true).build();
    }

    @Override
    public int openTun(TunOptions options) throws Exception {
        Builder builder = new Builder().setSession(getString(AppResources.string.app_name)).setMtu(options.getMtu());
        for (String address : options.getAddresses()) {
            String[] parts = address.split("/");
            builder.addAddress(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
        }
        for (String route : options.getRoutes()) {
            String[] parts = route.split("/");
            builder.addRoute(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
        }
        // establish returns null when the app has not been prepared for VPN, or when its consent
        // was revoked.
        ParcelFileDescriptor tun = builder.establish();
        if (tun == null) throw new IllegalStateException("vpn_not_prepared");
        // Stored in the tunnel being opened, so that tunnel's teardown closes it.
        opening.tun = tun;
        // The engine reads and writes packets on this raw descriptor.
        return tun.getFd();
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        // A new transport is created each time the engine asks for one.
        return new AndroidDnsTransport(this);
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        DefaultNetworkMonitor.INSTANCE.start(this, listener);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The listener argument is not used. The single shared monitor is stopped.
        DefaultNetworkMonitor.INSTANCE.stop(this);
    }
}
