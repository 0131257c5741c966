/*
 * Drives the BelnoTor plugin of MainActivity through a WebHost under Robolectric, calling plugin
 * methods by name and checking the data or error of each answer. Events the plugin emits land in
 * the events queue, which the tests poll with a timeout. Robolectric shadows supply the system
 * side: fake launcher and settings activities, recorded activity starts and the result of
 * VpnService preparation.
 */
package com.belnotor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.WebHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final BlockingQueue<JSObject> events = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private WebHost host;

    @Before
    public void launch() throws Exception {
        host = new WebHost(MainActivity.class, "BelnoTor", events::add);
    }

    @Test
    public void appStartLoadsThePluginWithItsStateListener() throws Exception {
        assertTrue(host.activity.getBridge().getPlugin("BelnoTor") instanceof BelnoTorPlugin);
        // The plugin must exist under the name BelnoTor, and a service state change must reach it
        // as an event; if none comes within 5 seconds, poll gives null and getString on it throws,
        // failing the test.
        BelnoTorService.Companion.setState("stopped");
        assertEquals("stopped", events.poll(5, TimeUnit.SECONDS).getString("state"));
    }

    @Test
    public void identityKeepsItsIdsAndTakesOnlyAValidLegacyUuid() throws Exception {
        String legacy = "123e4567-e89b-12d3-a456-426614174000";
        // The padded legacy id must come back trimmed, and the blank legacyHwid must still yield a
        // hwid that parses as a UUID, since UUID.fromString throws otherwise.
        JSObject first = host.call("identity", new JSObject().put("legacyDeviceId", " " + legacy + "\n").put("legacyHwid", "  ")).data;
        assertEquals(legacy, first.getString("deviceId"));
        UUID.fromString(first.getString("hwid"));
        // Stored ids win over legacy input: a second call with another valid legacyHwid must
        // return exactly the first answer.
        JSObject again = host.call("identity", new JSObject().put("legacyHwid", legacy)).data;
        assertEquals(first.toString(), again.toString());

        // Wiping nuna_identity forces the ids to be made again, and the malformed legacy id must
        // then give way to a random UUID.
        app.getSharedPreferences("nuna_identity", Context.MODE_PRIVATE).edit().clear().commit();
        String fresh = host.call("identity", new JSObject().put("legacyDeviceId", "123e4567-xyz")).data.getString("deviceId");
        assertNotEquals("123e4567-xyz", fresh);
        UUID.fromString(fresh);
    }

    @Test
    public void listAppsGivesOtherLauncherPackagesOnceSortedByLabel() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Expected result: Self is dropped, org.alpha appears once as alpha, and labels sort
        // ignoring case, alpha before Beta before Zeta; a case-sensitive order would put alpha
        // last.
        String[][] apps = {{"org.zeta", "Zeta"}, {"org.alpha", "alpha"}, {"org.beta", "Beta"}, {"org.alpha", "Alpha too"}, {app.getPackageName(), "Self"}};
        for (String[] entry : apps) shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo(entry[0], entry[1]));
        JSONArray listed = host.call("listApps", new JSObject()).data.getJSONArray("apps");
        assertEquals("[{\"package\":\"org.alpha\",\"label\":\"alpha\"},{\"package\":\"org.beta\",\"label\":\"Beta\"},"
                + "{\"package\":\"org.zeta\",\"label\":\"Zeta\"}]", listed.toString());
    }

    @Test
    public void openVpnSettingsFallsBackToSettingsThenRejects() throws Exception {
        // With activity checks on, starting an intent that nothing resolves throws, so with no
        // settings screen registered the call must reject.
        shadowOf(app).checkActivities(true);
        assertEquals("cannot open VPN settings", host.call("openVpnSettings", new JSObject()).error);
        // On the first pass only SETTINGS resolves, so the plugin must fall back to it; on the
        // second pass VPN_SETTINGS resolves too and must be the one started.
        for (String screen : new String[] {"android.settings.SETTINGS", "android.settings.VPN_SETTINGS"}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(screen), resolveInfo("com.android.settings", "Settings"));
            assertNull(host.call("openVpnSettings", new JSObject()).error);
            assertEquals(screen, shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void prepareGrantsWithoutConsentElseTheConsentScreenDecides() throws Exception {
        // A null prepare result means consent is already held, so granted must be true with no
        // screen shown.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(host.call("prepare", new JSObject()).data.getBoolean("granted"));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // The answer comes only after the consent screen returns, so the call is sent now and
            // its answer is read from the queue later.
            BlockingQueue<WebHost.Answer> answer = host.send("prepare", new JSObject());
            ShadowActivity consent = shadowOf(host.activity);
            // Returns the result to the launched consent intent through onActivityResult:
            // cancelled must give granted false, and OK must give true.
            consent.receiveResult(consent.getNextStartedActivityForResult().intent, result, null);
            assertEquals(result == Activity.RESULT_OK, answer.poll(5, TimeUnit.SECONDS).data.getBoolean("granted"));
        }
    }

    @Test
    public void tcpPingTimesAnOpenPortAndReportsAClosedOne() throws Exception {
        assertEquals("missing host", host.call("tcpPing", new JSObject().put("port", 80)).error);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // With no port in the call, the ping must default to 443, which this loopback listener
        // serves.
        try (ServerSocket https = new ServerSocket(443, 1, loopback)) {
            assertTrue(host.call("tcpPing", new JSObject().put("host", "127.0.0.1")).data.getInt("ms") >= 0);
        }
        int closed;
        // Port 0 takes a free port, which is closed again at once so that nothing listens there
        // and the later connect is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
            closed = probe.getLocalPort();
        }
        assertEquals("Connection refused", host.call("tcpPing", new JSObject().put("host", "127.0.0.1").put("port", closed)).error);
    }

    /**
     * The label goes in nonLocalizedLabel, which ResolveInfo.loadLabel returns before any resource
     * lookup; the activity name is the package plus .Main.
     */
    private static ResolveInfo resolveInfo(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        return info;
    }
}
