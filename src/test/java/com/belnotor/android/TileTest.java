/*
 * Checks that the quick settings tile follows a real engine start and stop. Its click must send a
 * STOP action to the service while running and open MainActivity while stopped. States arrive as
 * plugin events and are read in order from the queue.
 */
package com.belnotor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.service.quicksettings.Tile;

import com.getcapacitor.JSObject;
import com.getcapacitor.WebHost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
    private final BlockingQueue<JSObject> events = new LinkedBlockingQueue<>();

    @Test
    public void tileMirrorsTheVpnAndAClickStopsItOrOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebHost host = new WebHost(MainActivity.class, "BelnoTor", events::add);
        NunaTileService tile = Robolectric.buildService(NunaTileService.class).create().get();
        // One mixed inbound on listen_port 0, so the system picks a free port, and no tun inbound,
        // so no TUN is opened.
        host.call("start", new JSObject().put("config", "{\"inbounds\":[{\"type\":\"mixed\",\"tag\":\"in\",\"listen_port\":0}],"
                + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}]}"));
        assertEquals("starting", nextState());
        assertEquals("running", nextState());
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertEquals("com.belnotor.android.action.STOP", shadowOf(app).peekNextStartedService().getAction());
        // The STOP start is only recorded until the host runs the started services; after that the
        // stopped event must follow.
        host.runStartedServices();
        assertEquals("stopped", nextState());
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * After 20 seconds with no event, poll gives null and the call on it throws, failing the test;
     * a missing state key gives an empty string.
     */
    private String nextState() throws InterruptedException {
        return events.poll(20, TimeUnit.SECONDS).optString("state");
    }
}
