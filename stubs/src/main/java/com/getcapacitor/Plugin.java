// Stand-in: Capacitor's Android bridge, a plain replacement of the host framework (its library needs AndroidX).
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
    protected Bridge bridge;

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    /** Called once the bridge has created the plugin. */
    public void load() {
    }

    /** Keeps the call alive; each event of its eventName resolves it with the event's data. */
    @PluginMethod
    public void addListener(PluginCall call) {
        // Capacitor's addListener also marks the call keep-alive and replays retained events for
        // the name; here the call is only stored.
        listeners.computeIfAbsent(call.getString("eventName"), name -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null) return;
        for (PluginCall call : calls) call.resolve(data);
    }

    /** Launches the intent; its result reaches this plugin's @ActivityCallback method callbackName. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}
