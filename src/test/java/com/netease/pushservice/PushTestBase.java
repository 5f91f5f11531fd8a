/*
 * Shared fixture for the Robolectric job tests. init() starts a PushServer on a free local port
 * and points the ServiceManager singleton at it. start() then launches the service and blocks
 * until SERVICE_BIND arrives, and the @After method shuts the host and closes the server. call()
 * and receive() turn the SDK's handler calls and broadcasts, which come from other threads, into
 * copy-on-write lists that the test thread polls through await(). init() must run before start()
 * or any request, since every helper uses the fields it sets.
 */
package com.netease.pushservice;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.server.PushServer;

import org.junit.After;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The app, Android (Robolectric) and the push server stand-in, joined as the jobs run. */
public abstract class PushTestBase {

    static final String DOMAIN = "push.example";

    PushServer server;
    AndroidHost host;
    ServiceManager manager;
    SharedPreferences prefs;

    /** Starts the server and inits the SDK; the service is not started yet. */
    void init() throws Exception {
        // Port 0 lets the operating system pick a free port, which is why init passes
        // server.getPort() rather than a fixed number.
        server = new PushServer(0);
        host = new AndroidHost();
        manager = ServiceManager.getInstance();
        manager.init("127.0.0.1", server.getPort(), host.app);
        prefs = host.app.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE);
    }

    /** Starts the service as the app does and waits until it is bound. */
    void start() {
        List<Event> bound = new CopyOnWriteArrayList<Event>();
        manager.addEventHandler(host.app, EventType.SERVICE_BIND, bound::add);
        manager.startService(host.app);
        await(() -> bound.size() == 1);
    }

    @After
    public void stop() throws Exception {
        host.shutdown();
        server.close();
    }

    void await(java.util.function.BooleanSupplier condition) {
        // The test fails here if host.await returns false with its 10000 limit.
        assertTrue(host.await(condition, 10000));
    }

    /** Makes a request and waits for the one Event that answers it. */
    Event call(Consumer<EventHandler> request) {
        List<Event> got = new CopyOnWriteArrayList<Event>();
        request.accept(got::add);
        await(() -> got.size() == 1);
        return got.get(0);
    }

    /** The app's receiver of an action: what it gets. */
    List<Intent> receive(String action) {
        List<Intent> got = new CopyOnWriteArrayList<Intent>();
        host.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }
}
