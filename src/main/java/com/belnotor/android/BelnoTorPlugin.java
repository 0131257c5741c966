/*
 * Exposes VPN control to a Capacitor web layer: each @PluginMethod reads arguments from a
 * PluginCall and resolves or rejects it. start and stop send intents with action strings to
 * BelnoTorService, while status, stats and connections read state held on
 * BelnoTorService.Companion. load registers a listener that forwards each service state change to
 * JavaScript as a "state" event. identity keeps its ids in the "nuna_identity" preferences, and
 * tcpPing hands its work to a new thread.
 */
package com.belnotor.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import services.ServiceStarter;

import app.tasks.DeferredTask;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

@CapacitorPlugin(name = "BelnoTor")
public final class BelnoTorPlugin extends Plugin {
    @PluginMethod
    public final void identity(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // deviceId and hwid are resolved independently under separate keys, so a legacy value
        // counts only for its own key and only while that key has no non-blank stored value.
        String deviceId = stableId("device_id", call.getString("legacyDeviceId"));
        String hwid = stableId("hwid", call.getString("legacyHwid"));
        call.resolve(new JSObject().put("deviceId", deviceId).put("hwid", hwid));
    }

    // Returns the stored id if it is not blank, else the trimmed legacy id if it is a valid UUID,
    // else a new random UUID; the chosen id is stored under the key.
    private String stableId(String key, String legacy) {
        SharedPreferences prefs = getContext().getSharedPreferences("nuna_identity", Context.MODE_PRIVATE);
        String existing = prefs.getString(key, null);
        // A stored value is kept only if at least one character is neither whitespace nor a space
        // char; a value like "   " falls through and is replaced. A kept value is returned
        // untrimmed.
        if (existing != null) {
            for (int i = 0; i < existing.length(); i++) {
                char ch = existing.charAt(i);
                if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) return existing;
            }
        }

        String id = null;
        if (legacy != null) {
            // trim whitespace from both ends
            int start = 0;
            int end = legacy.length() - 1;
            boolean startFound = false;
            // Start moves past leading blanks first, then end moves back over trailing blanks; for
            // "  abc " (end 5) start stops at 2 and end at 4, giving "abc". An all-blank input
            // pushes start past end and yields an empty candidate that fails parsing.
            while (start <= end) {
                char ch = legacy.charAt(startFound ? end : start);
                boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!blank) break;
                    end--;
                }
            }
            String t = legacy.subSequence(start, end + 1).toString();
            if (t != null) {
                // The UUID parse only validates; the trimmed text is stored as given, not
                // rewritten into the UUID's own string form.
                try {
                    UUID.fromString(t);
                    id = t;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
        }
        // Reached only when no usable stored value exists, so the legacy or random id written here
        // is the one every later call returns; apply writes in the background.
        prefs.edit().putString(key, id).apply();
        return id;
    }

    @Override
    public void load() {
        // Adapter passed to the service as a one-argument function: the Object overload casts to
        // String, runs the typed invoke and returns Unit.
        final class StateListener extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke((String) o);
                return Unit.INSTANCE;
            }

            public final void invoke(String state) {
                Intrinsics.checkNotNullParameter(state, "state");
                // The error is read when the event fires, so each state change carries whatever
                // lastError holds at that moment.
                JSObject data = new JSObject()
                        .put("state", state)
                        .put("error", BelnoTorService.Companion.getLastError());
                BelnoTorPlugin.this.notifyListeners("state", data);
            }

            StateListener() {
                super(1);
            }
        }
        // Registered when the plugin loads; state events reach JavaScript only after this has run.
        BelnoTorService.Companion.setStateListener(new StateListener());
    }

    @PluginMethod
    public final void connections(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        JSONArray list = new JSArray();
        // Outbound is reduced to two labels: "direct" when the outbound tag equals "direct",
        // otherwise "proxy".
        for (Triple c : BelnoTorService.Companion.connectionsSnapshot()) {
            // Each snapshot Triple maps its first element to "host" and its third to "rule".
            list.put(new JSObject()
                    .put("host", c.getFirst())
                    .put("outbound", Intrinsics.areEqual(c.getSecond(), "direct") ? "direct" : "proxy")
                    .put("rule", c.getThird()));
        }
        call.resolve(new JSObject().put("connections", list));
    }

    /**
     * Starts an activity for an action string; FLAG_ACTIVITY_NEW_TASK lets the start work from a
     * context that is not an Activity.
     */
    final class OpenAction extends Lambda implements Function1 {
        @Override
        public Object invoke(Object obj) {
            invoke((String) obj);
            return Unit.INSTANCE;
        }

        public final void invoke(String action) {
            Intrinsics.checkNotNullParameter(action, "action");
            BelnoTorPlugin.this.getContext().startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        public OpenAction() {
            super(1);
        }
    }

    @PluginMethod
    public final void openVpnSettings(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        final Function1 open = new OpenAction();
        try {
            // Tries the VPN settings screen first and falls back to general settings if that start
            // throws; the call is rejected only when both fail.
            open.invoke("android.settings.VPN_SETTINGS");
            call.resolve();
        } catch (Exception ignored) {
            try {
                open.invoke("android.settings.SETTINGS");
                call.resolve();
            } catch (Exception e) {
                call.reject("cannot open VPN settings");
            }
        }
    }

    @PluginMethod
    public final void listApps(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        PackageManager pm = getContext().getPackageManager();
        // Only activities matching MAIN plus LAUNCHER are listed, so packages without a launcher
        // entry never appear.
        Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        Intrinsics.checkNotNullExpressionValue(intent, "addCategory(...)");
        HashSet seen = new HashSet();
        Iterable activities = pm.queryIntentActivities(intent, 0);
        Intrinsics.checkNotNullExpressionValue(activities, "queryIntentActivities(...)");
        ArrayList apps = new ArrayList();
        for (Iterator it = activities.iterator(); it.hasNext();) {
            ResolveInfo ri = (ResolveInfo) it.next();
            String pkg = ri.activityInfo.packageName;
            // The app's own package is skipped, and seen.add returns false for a package's second
            // launcher activity, so each package appears once with the label of its first resolved
            // activity.
            Object add = (!Intrinsics.areEqual(pkg, getContext().getPackageName()) && seen.add(pkg)) ? new Pair(pkg, ri.loadLabel(pm).toString()) : null;
            if (add != null) apps.add(add);
        }
        // sort by label, case-insensitively
        AppLabelComparator byLabel = new AppLabelComparator();
        List sorted;
        // Lists of zero or one entry are copied without sorting; larger ones are sorted as an
        // array and then wrapped as a list.
        if (apps.size() <= 1) {
            sorted = CollectionsKt.toList(apps);
        } else {
            Object[] entries = apps.toArray(new Object[0]);
            if (entries.length > 1) {
                Arrays.sort(entries, byLabel);
            }
            sorted = Arrays.asList(entries);
        }
        JSONArray arr = new JSArray();
        Iterator it = sorted.iterator();
        while (it.hasNext()) {
            Pair app = (Pair) it.next();
            // Each output entry has the shape {package, label}, taken from the Pair's first and
            // second values.
            arr.put(new JSObject().put("package", (String) app.getFirst()).put("label", (String) app.getSecond()));
        }
        call.resolve(new JSObject().put("apps", arr));
    }

    @ActivityCallback
    private final void prepareResult(PluginCall call, ActivityResult result) {
        // Does nothing without a saved call; granted is true only for RESULT_OK, so a dismissed
        // consent dialog resolves with false.
        if (call == null) return;
        call.resolve(new JSObject().put("granted", result.getResultCode() == Activity.RESULT_OK));
    }

    @PluginMethod
    public final void prepare(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // VpnService.prepare returns null when the app already holds VPN consent, which resolves
        // at once with granted true and shows no dialog.
        Intent intent = VpnService.prepare(getContext());
        if (intent != null) {
            startActivityForResult(call, intent, "prepareResult");
        } else {
            call.resolve(new JSObject().put("granted", true));
        }
    }

    @PluginMethod
    public final void start(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // A null or empty config is rejected before any service start. Otherwise the config is
        // stored on the Companion before the intent is sent and also travels as the "config"
        // extra.
        String config = call.getString("config");
        if (config == null || config.length() == 0) {
            call.reject("missing config");
            return;
        }
        BelnoTorService.Companion.setPendingConfig(config);
        Intent intent = new Intent(getContext(), BelnoTorService.class).setAction("com.belnotor.android.action.START").putExtra("config", config);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        Context context = getContext();
        // On API 26 and above the service is started through
        // ServiceStarter.startForegroundService, below that through startService; the call
        // resolves as soon as the intent is sent, not when the service is running.
        if (Build.VERSION.SDK_INT >= 26) {
            ServiceStarter.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public final void stop(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intent intent = new Intent(getContext(), BelnoTorService.class).setAction("com.belnotor.android.action.STOP");
        Intrinsics.checkNotNullExpressionValue(intent, "setAction(...)");
        // Stop is sent with plain startService and the STOP action, and the call resolves without
        // waiting for the service to stop.
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public final void status(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        call.resolve(new JSObject()
                .put("running", BelnoTorService.Companion.getRunning())
                .put("error", BelnoTorService.Companion.getLastError()));
    }

    @PluginMethod
    public final void stats(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        call.resolve(new JSObject()
                .put("up", BelnoTorService.Companion.getUpTotal())
                .put("down", BelnoTorService.Companion.getDownTotal()));
    }

    /**
     * Public entry point that forwards straight to the private startTcpPing.
     */
    public static void runTcpPing(PluginCall call, String host, int port) {
        startTcpPing(call, host, port);
    }

    // Measures how long a TCP connect to host:port takes; resolves {ms} or rejects with the error message.
    private static void startTcpPing(PluginCall call, String host, int port) {
        Intrinsics.checkNotNullParameter(call, "$call");
        try {
            // t0 is taken before the socket is created, so the time includes socket setup plus the
            // connect, which gives up after 4000 ms.
            long t0 = System.nanoTime();
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 4000);
            } catch (Throwable th) {
                // On both paths the socket goes to closeFinally before the result is reported:
                // with the error on failure, null on success.
                CloseableKt.closeFinally(s, th);
                throw th;
            }
            CloseableKt.closeFinally(s, null);
            // Elapsed nanoseconds are divided by 1_000_000 and truncated; 12_345_678 ns reports 12
            // ms.
            call.resolve(new JSObject().put("ms", (int) ((System.nanoTime() - t0) / 1_000_000)));
        } catch (Exception e) {
            String m = e.getMessage();
            // Timeouts, unknown hosts and refused connections reject with the exception message,
            // or "unreachable" when that message is null.
            call.reject(m != null ? m : "unreachable");
        }
    }

    @PluginMethod
    public final void tcpPing(PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        String host = call.getString("host");
        Integer portValue = call.getInt("port");
        // A missing port defaults to 443; a null or empty host is rejected whatever the port.
        int port = portValue != null ? portValue : 443;
        if (host == null || host.length() == 0) {
            call.reject("missing host");
            return;
        }
        // The call, host and port go to a DeferredTask on a fresh thread, so tcpPing returns
        // without waiting for the connect.
        new Thread(new DeferredTask(call, host, port)).start();
    }
}
