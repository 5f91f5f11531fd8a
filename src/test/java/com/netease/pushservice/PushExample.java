/*
 * Walks one app session end to end and prints it. A handler records and prints every Event, and
 * each call waits until the running event count reaches its expected total. Server-published
 * messages are then received through a broadcast receiver, and the specify one is acknowledged
 * back. Finally every request the server logged is printed.
 */
package com.netease.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.server.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example app: run with `mvn -B test -Dtest=PushExample`. It plays the app against the push server
 * stand-in, with Robolectric as Android, and prints each Event and each request the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    /**
     * Appended from handler callbacks while await polls its size, hence a copy-on-write list.
     */
    private final List<Event> events = new CopyOnWriteArrayList<Event>();

    private final EventHandler printer = new EventHandler() {
        public void processEvent(Event event) {
            events.add(event);
            System.out.println("app: event " + event.getType() + " success=" + event.isSuccess()
                    + (event.getError() == null ? "" : " error=" + event.getError().getErrorType()
                            + " (" + event.getError().getErrorDes() + ")"));
        }
    };

    private void await(AndroidHost host, int count) {
        // Counts are cumulative: each target is the total of events since start, not a per-call
        // number; a ten-second timeout ends the run with the count reached.
        if (!host.await(() -> events.size() >= count, 10000)) {
            throw new AssertionError("no answer after " + events.size() + " events");
        }
    }

    @Test
    public void run() throws Exception {
        PushServer server = new PushServer(0);
        AndroidHost host = new AndroidHost();
        final String domain = "push.example";

        ServiceManager manager = ServiceManager.getInstance();
        manager.init("127.0.0.1", server.getPort(), host.app);
        manager.addEventHandler(host.app, EventType.SERVICE_CONNECT, printer);
        manager.addEventHandler(host.app, EventType.SERVICE_BIND, printer);
        manager.startService(host.app);
        // Two events are awaited, matching the two handlers registered above.
        await(host, 2);

        // Registered first with an empty key, then with one; each call is awaited for its own
        // event.
        manager.register(host.app, domain, "", "1.0", null, printer);
        await(host, 3);
        manager.register(host.app, domain, "example-key", "1.0", null, printer);
        await(host, 4);
        manager.bindAccount(host.app, "alice", domain, "example-key", "1.0", "alice-signature", "nonce",
                "1893456000", true, null, printer);
        await(host, 5);
        manager.reportInfo(host.app, domain, Collections.singletonMap("battery", "80"), printer);
        await(host, 6);
        manager.sendMessage(host.app, domain, Collections.singletonMap("text", "hello"), printer);
        // The two calls together are awaited for a single further event.
        manager.cancelBind(host.app, domain, "alice", printer);
        await(host, 7);

        // the server pushes a broadcast and a specify message; the app receives them and acknowledges the latter
        List<Intent> pushed = new CopyOnWriteArrayList<Intent>();
        // Pushed messages arrive as broadcasts named after the domain with the _G5 suffix,
        // carrying topic and message extras.
        host.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                pushed.add(intent);
                System.out.println("app: pushed " + intent.getStringExtra("topic") + " "
                        + intent.getStringExtra("message"));
                // Only specify messages are acknowledged; the ack shows up at the server under the
                // domain's /ack topic.
                if (intent.getStringExtra("topic").endsWith("/specify")) {
                    ServiceManager.getInstance().ackMessage(context, domain, intent.getStringExtra("message"));
                }
            }
        }, new IntentFilter(domain + "_G5"));
        server.publish(domain + "/broadcast", "[{\"msgId\":\"m1\",\"timestamp\":1000,\"text\":\"news\"}]");
        server.publish(domain + "/specify",
                "[{\"msgId\":\"m2\",\"timestamp\":1001,\"user\":\"alice\",\"type\":\"mail\"}]");
        // Its result is not checked; the printout below follows either way.
        host.await(() -> server.payloads(domain + "/ack").size() == 1, 10000);

        for (PushServer.Request request : server.getRequests()) {
            System.out.println("server: " + request.topic + " " + request.payload);
        }
        // Destroys the service before closing the server.
        host.shutdown();
        server.close();
    }
}
