// Stand-in: AndroidX's activity result registry under its renamed name (AndroidX is not served here).
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Keys the results of launched activities by request code and hands each to its key's callback. */
public final class n_2 {
    /** Receives a result. */
    public interface Callback {
        void a(Object result);
    }

    /** A registered key: its callback. */
    public static final class Entry {
        public final Callback a;

        public Entry(Callback a) {
            this.a = a;
        }
    }

    /** Request code to key. */
    public final Map<Integer, String> a = new HashMap<>();
    /** Keys launched and not answered yet. */
    public final ArrayList<String> d = new ArrayList<>();
    /** Key to its entry. */
    public final Map<String, Entry> e = new HashMap<>();
    /** Results kept for keys with no callback. */
    public final Map<String, Object> f = new HashMap<>();
    /** Pending results in saved-state form. */
    public final Bundle g = new Bundle();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Activity activity;

    public n_2(Activity activity) {
        this.activity = activity;
    }

    public void register(String key, Callback callback) {
        if (!codes.containsKey(key)) {
            int code = 0x10000 + a.size();
            codes.put(key, code);
            a.put(code, key);
        }
        e.put(key, new Entry(callback));
    }

    public void launch(String key, Intent intent) {
        d.add(key);
        activity.startActivityForResult(intent, codes.get(key));
    }

    /** Dispatches an activity result; false when no key has the request code. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        String key = a.get(requestCode);
        if (key == null) return false;
        d.a_2 result = new d.a_2(resultCode, data);
        Entry entry = e.get(key);
        if (entry == null || entry.a == null) {
            g.remove(key);
            f.put(key, result);
        } else if (d.remove(key)) {
            entry.a.a(result);
        }
        return true;
    }
}
