package com.netease.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.server.PushServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 2-7: the app's calls on ServiceManager through the real service to the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    static final String DOMAIN = "push.example";

    PushServer server;
    AndroidHost host;
    ServiceManager manager;
    final List<Event> events = new CopyOnWriteArrayList<Event>();

    @Before
    public void connect() throws Exception {
        server = new PushServer(0);
        host = new AndroidHost();
        manager = ServiceManager.getInstance();
        manager.init("127.0.0.1", server.getPort(), host.app);
        manager.addEventHandler(host.app, EventType.SERVICE_BIND, events::add);
        manager.startService(host.app);
        assertTrue(host.await(() -> events.size() == 1, 10000));
    }

    @After
    public void stop() throws Exception {
        host.shutdown();
        server.close();
    }

    private Event call(java.util.function.Consumer<List<Event>> request) {
        List<Event> got = new CopyOnWriteArrayList<Event>();
        request.accept(got);
        assertTrue(host.await(() -> got.size() == 1, 10000));
        return got.get(0);
    }

    @Test
    public void startConnectsAndBinds() {
        assertEquals(EventType.SERVICE_BIND, events.get(0).getType());
        assertEquals(1, server.getClients().size());
        assertTrue(server.getClients().get(0).willMessage.contains("\"key\":\"pushservice-sdk\""));
        assertEquals("verify", server.getClients().get(0).willTopic);
    }

    @Test
    public void registerSucceedsAndEmptyKeyIsRefused() throws Exception {
        Event refused = call(got -> manager.register(host.app, DOMAIN, "", "1.0", null, got::add));
        assertEquals(EventType.REGISTER, refused.getType());
        assertFalse(refused.isSuccess());
        assertEquals(401, refused.getError().getErrorType());
        assertEquals("illegal arguments", refused.getError().getErrorDes());

        Event ok = call(got -> manager.register(host.app, DOMAIN, "key", "1.0", null, got::add));
        assertTrue(ok.isSuccess());
        assertEquals("key", new JSONObject(server.payloads(DOMAIN + "/register").get(1)).getString("productKey"));
    }

    @Test
    public void bindAccountStoresSignature() throws Exception {
        Event bound = call(got -> manager.bindAccount(host.app, "alice", DOMAIN, "key", "1.0", "sig",
                "nonce", "99", false, null, got::add));
        assertEquals(EventType.BIND_ACCOUNT, bound.getType());
        assertTrue(bound.isSuccess());
        assertEquals("alice", new JSONObject(server.payloads(DOMAIN + "/bind").get(0)).getString("user"));
        SharedPreferences prefs = host.app.getSharedPreferences("NetEasePushService", 0);
        assertEquals("sig", prefs.getString("com.netase.pomelo.signature_G5" + DOMAIN + ":alice", null));
        assertEquals("0", prefs.getString("com.netase.pomelo.timestamp_G5" + DOMAIN + ":alice", null));
    }

    @Test
    public void cancelBindRemovesStoredSignature() throws Exception {
        call(got -> manager.bindAccount(host.app, "alice", DOMAIN, "key", "1.0", "sig", "nonce", "99",
                false, null, got::add));
        Event cancelled = call(got -> manager.cancelBind(host.app, DOMAIN, "alice", got::add));
        assertEquals(EventType.CANCEL_BIND_ACCOUNT, cancelled.getType());
        assertTrue(cancelled.isSuccess());
        assertEquals("alice", new JSONObject(server.payloads(DOMAIN + "/cancel_bind").get(0)).getString("user"));
        SharedPreferences prefs = host.app.getSharedPreferences("NetEasePushService", 0);
        assertTrue(host.await(() -> !prefs.contains("com.netase.pomelo.signature_G5" + DOMAIN + ":alice")
                && !prefs.contains("com.netase.pomelo.timestamp_G5" + DOMAIN + ":alice"), 5000));
    }

    @Test
    public void sendMessageReachesServer() throws Exception {
        manager.sendMessage(host.app, DOMAIN, Collections.singletonMap("text", "hello"), events::add);
        assertTrue(host.await(() -> server.payloads(DOMAIN + "/ordinary").size() == 1, 5000));
        JSONObject sent = new JSONObject(server.payloads(DOMAIN + "/ordinary").get(0));
        assertEquals("hello", sent.getString("text"));
        assertEquals(DOMAIN, sent.getString("domain"));
    }

    @Test
    public void reportInfoIsAcknowledged() throws Exception {
        Event reported = call(got -> manager.reportInfo(host.app, DOMAIN,
                Collections.singletonMap("crash", "none"), got::add));
        assertEquals(EventType.REPORT_INFORMATION, reported.getType());
        assertTrue(reported.isSuccess());
        assertEquals("none", new JSONObject(server.payloads(DOMAIN + "/reportInfo").get(0)).getString("crash"));
    }
}
