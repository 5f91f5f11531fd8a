/*
 * Runs service lifecycle scenarios through AndroidHost and a local PushServer. A boot broadcast
 * starts and connects the service, and package removals and additions maintain uninstall.dat using
 * the package-to-domain map in register_domain.dat. A listed V2 service makes V1 stop, and the
 * server lookup is checked through an HTTP proxy pointed at the server.
 */
package com.netease.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.netease.pushservice.server.PushServer;
import com.netease.pushservice.utils.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Boot, uninstall and reinstall, service versions, server address lookup. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest extends PushTestBase {

    /**
     * A class name listed as running through addRunningService; no such service is ever created.
     */
    static final String V2 = "com.netease.pushservice.core.PushLMessageService_V2";

    /**
     * Sent without idling the looper; the await that follows runs it.
     */
    void boot() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    void packageBroadcast(String action, String packageName) {
        host.app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        // Idled at once so the receivers' file changes are visible to the assertions right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceWhichConnects() throws Exception {
        init();
        boot();
        await(() -> server.getClients().size() == 1);
    }

    @Test
    public void uninstallIsReportedAndReinstallTakesItBack() throws Exception {
        init();
        FileUtil.writeProperty("register_domain.dat", "com.example.other", "other.example");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
        // With only the removed package's domain registered, the removal starts no service.
        assertNull("one registered domain", shadowOf(host.app).peekNextStartedService());

        FileUtil.writeProperty("register_domain.dat", host.app.getPackageName(), DOMAIN);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
        // A second registered domain is not enough while the app's task is not listed.
        assertNull("no running app", shadowOf(host.app).peekNextStartedService());

        host.setAppRunning(true);
        start();
        await(() -> server.payloads("reconnect2").size() == 1);
        // With the app running and the service connected, the removed package's domain lands in
        // uninstall.dat.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
        await(() -> FileUtil.dataFileExists("uninstall.dat"));
        assertEquals(Collections.singleton("other.example"), FileUtil.getValues("uninstall.dat"));

        // The record goes out on the next connection: after a drop and a forced reconnect, the
        // uninstall payload names the domain and the file is deleted.
        server.dropConnections();
        await(() -> host.alarm(PushJobsTest.RECONNECT) != null);
        host.fireAlarm(PushJobsTest.RECONNECT);
        await(() -> server.payloads("uninstall").size() == 1 && !FileUtil.dataFileExists("uninstall.dat"));
        assertEquals("other.example", new JSONObject(server.payloads("uninstall").get(0)).getString("domains"));

        FileUtil.writeValues("uninstall.dat", new HashSet<String>(Arrays.asList("other.example", "third.example")));
        // Reinstalling a package removes its domain from uninstall.dat and keeps the rest;
        // removing the last one deletes the file itself.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertEquals(Collections.singleton("third.example"), FileUtil.getValues("uninstall.dat"));
        FileUtil.writeProperty("register_domain.dat", "com.example.third", "third.example");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.third");
        assertFalse(FileUtil.dataFileExists("uninstall.dat"));
    }

    @Test
    public void startWithLargerServiceStopsServiceNotYetStarted() throws Exception {
        init();
        host.addRunningService(V2);
        boot();
        // The boot intent was issued, yet the service stopped itself with V2 listed, and no client
        // connected.
        await(() -> host.service() == null && !shadowOf(host.app).getAllStartedServices().isEmpty());
        assertTrue(server.getClients().isEmpty());
    }

    @Test
    public void largerVersionServiceStopsStartedOne() throws Exception {
        init();
        start();
        host.addRunningService(V2);
        // After this broadcast the running service stops and closes its connection.
        host.app.sendBroadcast(new Intent("com.netease.pomelo.startservice_G5"));
        await(() -> host.service() == null && server.getClients().isEmpty());
    }

    @Test
    public void defaultHostMatchingAStoredAddressIsUsed() throws Exception {
        lookup("127.0.0.1");
        // With serverIP already stored, no HTTP request reaches the server.
        assertTrue(server.payloads("http").isEmpty());
    }

    @Test
    public void defaultHostIsLookedUpAndTheAddressesKept() throws Exception {
        lookup(null);
        // Without a stored IP, one HTTP lookup is made and its answer is saved under serverIP.
        assertEquals(1, server.payloads("http").size());
        assertEquals("127.0.0.1", FileUtil.getProperty("local_ip.dat", "serverIP"));
    }

    /** No host in the preferences: the service's default host, its port from the preferences. */
    void lookup(String storedIp) throws Exception {
        // Builds its own server and host and stores only the port.
        server = new PushServer(0);
        host = new AndroidHost();
        host.app.getSharedPreferences("NetEasePushService", 0).edit()
                .putInt("NETEASE_POMELO_PORT", server.getPort()).commit();
        if (storedIp != null) {
            FileUtil.writeProperty("local_ip.dat", "serverIP", storedIp);
        }
        // Routes the service's HTTP through the server's port, so a lookup shows up as an "http"
        // payload; cleared in finally so no later test inherits the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            boot();
            await(() -> server.getClients().size() == 1);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
