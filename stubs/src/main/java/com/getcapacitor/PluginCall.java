// Stand-in: Capacitor's Android bridge, a plain replacement of the host framework (its library needs AndroidX).
package com.getcapacitor;

/** One call from the web layer: its data, and where its answer goes. */
public class PluginCall {
    /** Whoever made the call; data is null on a rejection or a resolve without data. */
    public interface Receiver {
        void answer(PluginCall call, JSObject data, String error);
    }

    private final String methodName;
    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(String methodName, JSObject data, Receiver receiver) {
        this.methodName = methodName;
        this.data = data;
        this.receiver = receiver;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public void resolve() {
        receiver.answer(this, null, null);
    }

    public void resolve(JSObject data) {
        receiver.answer(this, data, null);
    }

    public void reject(String message) {
        receiver.answer(this, null, message);
    }
}
