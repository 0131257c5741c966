// The start: launches the app under Robolectric, its host here, makes the calls of -Dcalls as the
// web layer would, and prints each answer and each "state" event.
package com.belnotor.android;

import com.getcapacitor.JSObject;
import com.getcapacitor.WebHost;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AtomicLong lastEvent = new AtomicLong(System.nanoTime());
        WebHost host = new WebHost(MainActivity.class, "BelnoTor", event -> {
            lastEvent.set(System.nanoTime());
            System.out.println("event state " + event);
        });
        JSONArray calls = new JSONArray(System.getProperty("calls", "[[\"identity\",{}]]"));
        for (int i = 0; i < calls.length(); i++) {
            String method = calls.getJSONArray(i).getString(0);
            JSObject data = new JSObject(calls.getJSONArray(i).getJSONObject(1).toString());
            System.out.println(method + " " + data + " -> " + host.call(method, data));
        }
        // Events of a tunnel that is still opening come later: wait until they have been quiet for 4 s.
        while (System.nanoTime() - lastEvent.get() < 4_000_000_000L) Thread.sleep(100);
    }
}
