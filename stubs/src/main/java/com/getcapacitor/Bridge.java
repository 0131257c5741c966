// Stand-in: Capacitor's Android bridge, a plain replacement of the host framework (its library needs AndroidX).
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultRegistry;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the plugins, known by their @CapacitorPlugin names, and runs the web layer's calls. */
public class Bridge {
    private final BridgeActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private int launches;

    public Bridge(BridgeActivity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> type : classes) {
            Plugin plugin;
            try {
                plugin = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
            plugin.setBridge(this);
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Returns the plugin itself, whereas Capacitor's getPlugin returns a PluginHandle.
     */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Runs the plugin's @PluginMethod named by the call on the main thread; a method that throws
     * rejects the call with the message.
     */
    public void callPluginMethod(String pluginName, PluginCall call) {
        Runnable run = () -> {
            Plugin plugin = plugins.get(pluginName);
            Method method = plugin == null ? null : find(plugin.getClass(), call.getMethodName());
            if (method == null) {
                call.reject(pluginName + "." + call.getMethodName() + " is not implemented");
                return;
            }
            try {
                method.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause().getMessage()));
            } catch (IllegalAccessException e) {
                call.reject(String.valueOf(e.getMessage()));
            }
        };
        // Runs on the main thread, whereas Capacitor's bridge posts plugin calls to its own
        // background handler thread.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else new Handler(Looper.getMainLooper()).post(run);
    }

    private static Method find(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)) return method;
        }
        return null;
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        Method callback = null;
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(callbackName) && method.isAnnotationPresent(ActivityCallback.class)) callback = method;
        }
        if (callback == null) throw new IllegalArgumentException("no @ActivityCallback " + callbackName);
        callback.setAccessible(true);
        Method target = callback;
        ActivityResultRegistry registry = activity.activityResultRegistry;
        // Registers a fresh key for each launch, unlike Capacitor, which registers one launcher
        // per @ActivityCallback method when the plugin loads.
        String key = callbackName + "#" + (launches++);
        registry.register(key, result -> {
            try {
                target.invoke(plugin, call, result);
            } catch (ReflectiveOperationException e) {
                call.reject(String.valueOf(e.getMessage()));
            }
        });
        registry.launch(key, intent);
    }
}
