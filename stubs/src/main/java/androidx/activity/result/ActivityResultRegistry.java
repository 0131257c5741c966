// Stand-in: AndroidX's activity result registry (AndroidX is not served here).
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Keys the results of launched activities by request code and hands each to its key's callback. */
public final class ActivityResultRegistry {
    /** A registered key: its callback. */
    public static final class CallbackAndContract {
        public final ActivityResultCallback<Object> callback;

        public CallbackAndContract(ActivityResultCallback<Object> callback) {
            this.callback = callback;
        }
    }

    /** Request code to key. */
    public final Map<Integer, String> rcToKey = new HashMap<>();
    /** Keys launched and not answered yet. */
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    /** Key to its callback. */
    public final Map<String, CallbackAndContract> keyToCallback = new HashMap<>();
    /** Results kept for keys with no callback. */
    public final Map<String, Object> parsedPendingResults = new HashMap<>();
    /** Pending results in saved-state form. */
    public final Bundle pendingResults = new Bundle();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Activity activity;

    public ActivityResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public void register(String key, ActivityResultCallback<Object> callback) {
        if (!codes.containsKey(key)) {
            // Codes count up from 0x10000 in registration order, whereas AndroidX draws a random
            // code at or above 0x10000.
            int code = 0x10000 + rcToKey.size();
            codes.put(key, code);
            rcToKey.put(code, key);
        }
        keyToCallback.put(key, new CallbackAndContract(callback));
    }

    public void launch(String key, Intent intent) {
        launchedKeys.add(key);
        activity.startActivityForResult(intent, codes.get(key));
    }

    /** Dispatches an activity result; false when no key has the request code. */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = rcToKey.get(requestCode);
        if (key == null) return false;
        ActivityResult result = new ActivityResult(resultCode, data);
        CallbackAndContract entry = keyToCallback.get(key);
        // Kept results go to parsedPendingResults, and a callback whose key was not launched drops
        // the result; AndroidX keeps the raw result in pendingResults in both cases.
        if (entry == null || entry.callback == null) {
            pendingResults.remove(key);
            parsedPendingResults.put(key, result);
        } else if (launchedKeys.remove(key)) {
            entry.callback.onActivityResult(result);
        }
        return true;
    }
}
