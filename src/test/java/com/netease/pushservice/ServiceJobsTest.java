/*
 * Drives each job end to end: the app calls ServiceManager, the service publishes to the
 * PushServer, and the test checks both the Event given to its handler and the payload the server
 * recorded under the domain's topic. init() runs from @Before and each test calls start() itself,
 * so handlers added before start() see the connect events. Answers come from PushServer.received,
 * which replies 401 to a register, bind or reg_bind with an empty productKey and 200 otherwise.
 */
package com.netease.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's calls on ServiceManager through the real service to the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends PushTestBase {

    @Before
    public void connect() throws Exception {
        init();
    }

    @Test
    public void startConnectsAndBinds() {
        List<Event> connected = new CopyOnWriteArrayList<Event>();
        // Added before start() so that SERVICE_CONNECT is not missed; the assertion below expects
        // it to have arrived by the time SERVICE_BIND has.
        manager.addEventHandler(host.app, EventType.SERVICE_CONNECT, connected::add);
        start();
        assertEquals(1, connected.size());
        assertTrue(connected.get(0).isSuccess());
        // Removing twice: the test fails if the second removal, with nothing left registered,
        // throws.
        manager.removeEventHandler(host.app);
        manager.removeEventHandler(host.app);
        assertEquals(1, server.getClients().size());
        // The will of the CONNECT carries the verify message, which PushServer keeps per client.
        assertEquals("verify", server.getClients().get(0).willTopic);
        assertTrue(server.getClients().get(0).willMessage.contains("\"key\":\"pushservice-sdk\""));
    }

    @Test
    public void registerSucceedsAndEmptyKeyIsRefused() throws Exception {
        start();
        Event refused = call(h -> manager.register(host.app, DOMAIN, "", "1.0", null, h));
        assertEquals(EventType.REGISTER, refused.getType());
        assertFalse(refused.isSuccess());
        assertEquals(401, refused.getError().getErrorType());
        assertEquals("illegal arguments", refused.getError().getErrorDes());

        Event ok = call(h -> manager.register(host.app, DOMAIN, "key", "1.0", null, h));
        assertTrue(ok.isSuccess());
        // Index 1: the refused request with the empty key was also sent, and the server answers an
        // empty productKey with 401.
        assertEquals("key", new JSONObject(server.payloads(DOMAIN + "/register").get(1)).getString("productKey"));
    }

    @Test
    public void bindAccountStoresSignature() throws Exception {
        start();
        Event bound = call(h -> manager.bindAccount(host.app, "alice", DOMAIN, "key", "1.0", "sig",
                "nonce", "99", false, null, h));
        assertEquals(EventType.BIND_ACCOUNT, bound.getType());
        assertTrue(bound.isSuccess());
        assertEquals("alice", new JSONObject(server.payloads(DOMAIN + "/bind").get(0)).getString("user"));
        // The signature is kept in the prefs under a key made of a fixed prefix, the domain, a
        // colon and the user; the timestamp stored beside it is "0".
        assertEquals("sig", prefs.getString("com.netase.pomelo.signature_G5" + DOMAIN + ":alice", null));
        assertEquals("0", prefs.getString("com.netase.pomelo.timestamp_G5" + DOMAIN + ":alice", null));

        call(h -> manager.register(host.app, DOMAIN, "key", "1.0", null, h));
        // After a register and with the flag true, the bind goes out on reg_bind, and without the
        // nonce.
        call(h -> manager.bindAccount(host.app, "bob", DOMAIN, "key", "1.0", "sig", "nonce", "99", true,
                null, h));
        JSONObject regBind = new JSONObject(server.payloads(DOMAIN + "/reg_bind").get(0));
        assertEquals("bob", regBind.getString("user"));
        assertFalse(regBind.has("nonce"));
    }

    @Test
    public void cancelBindRemovesStoredSignature() throws Exception {
        start();
        call(h -> manager.bindAccount(host.app, "alice", DOMAIN, "key", "1.0", "sig", "nonce", "99",
                false, null, h));
        Event cancelled = call(h -> manager.cancelBind(host.app, DOMAIN, "alice", h));
        assertEquals(EventType.CANCEL_BIND_ACCOUNT, cancelled.getType());
        assertTrue(cancelled.isSuccess());
        assertEquals("alice", new JSONObject(server.payloads(DOMAIN + "/cancel_bind").get(0)).getString("user"));
        // Polled rather than asserted at once: the test does not count on the prefs being cleared
        // before the answer event is handed over.
        await(() -> !prefs.contains("com.netase.pomelo.signature_G5" + DOMAIN + ":alice")
                && !prefs.contains("com.netase.pomelo.timestamp_G5" + DOMAIN + ":alice"));
    }

    @Test
    public void sendMessageReachesServer() throws Exception {
        start();
        // No call() here: PushServer gives ordinary no answer topic, so no event comes back, and
        // the test waits on the server's record instead.
        manager.sendMessage(host.app, DOMAIN, Collections.singletonMap("text", "hello"), e -> { });
        await(() -> server.payloads(DOMAIN + "/ordinary").size() == 1);
        JSONObject sent = new JSONObject(server.payloads(DOMAIN + "/ordinary").get(0));
        assertEquals("hello", sent.getString("text"));
        // The client adds the domain to the map it was given.
        assertEquals(DOMAIN, sent.getString("domain"));
    }

    @Test
    public void reportInfoIsAcknowledged() throws Exception {
        start();
        Event reported = call(h -> manager.reportInfo(host.app, DOMAIN,
                Collections.singletonMap("crash", "none"), h));
        assertEquals(EventType.REPORT_INFORMATION, reported.getType());
        assertTrue(reported.isSuccess());
        assertEquals("none", new JSONObject(server.payloads(DOMAIN + "/reportInfo").get(0)).getString("crash"));
    }
}
