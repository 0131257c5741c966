// Stand-in: Capacitor's Android bridge, a plain replacement of the host framework (its library needs AndroidX).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put chains and throws nothing. */
public class JSObject extends JSONObject {
    /**
     * getString is not overridden, so a missing key throws JSONException, whereas Capacitor's
     * JSObject returns null.
     */
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, Long.valueOf(value));
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
