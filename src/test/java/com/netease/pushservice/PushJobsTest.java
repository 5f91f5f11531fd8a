/*
 * Exercises the connected service through AndroidHost and PushServer. The server publishes JSON
 * arrays built by messages(), the app side collects the resulting broadcasts, and assertions read
 * server payloads, stored preferences and pending alarms. Alarms are found by the extra names
 * below and fired by hand, so reconnects, heartbeats and timeouts happen exactly when a test
 * chooses.
 */
package com.netease.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.server.PushServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Pushed messages, acknowledging them, reconnect data, heartbeat, connection loss. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends PushTestBase {

    /**
     * Extra names carried by the service's alarm intents; AndroidHost.alarm looks alarms up by
     * them.
     */
    static final String HEARTBEAT = "com.netease.pomelo.heartbeat_G5";
    static final String TIMEOUT = "com.netease.pomelo.heartbeat.timeout_G5";
    static final String RECONNECT = "com.netease.pomelo.reconnect_G5";

    /** Messages first..last, with timestamp = number; specify messages name a user. */
    static String messages(String prefix, int first, int last, String user) throws Exception {
        // For example ("b", 199, 200, null) gives two objects, msgIds b199 and b200 with
        // timestamps 199 and 200; put returns the same object, so user and type are added in
        // place.
        JSONArray array = new JSONArray();
        for (int i = first; i <= last; i++) {
            JSONObject message = new JSONObject().put("msgId", prefix + i).put("timestamp", i);
            array.put(user == null ? message : message.put("user", user).put("type", "notice"));
        }
        return array.toString();
    }

    /** Starts, and waits for the reconnect2 answer that makes the domains available. */
    void startVerified() throws Exception {
        init();
        start();
        await(() -> server.payloads("reconnect2").size() == 1);
    }

    static int count(Intent intent) throws Exception {
        // The number of messages one delivered intent carries in its message extra.
        return new JSONArray(intent.getStringExtra("message")).length();
    }

    @Test
    public void pushedMessagesReachTheApp() throws Exception {
        startVerified();
        List<Intent> got = receive(DOMAIN + "_G5");
        List<Intent> other = receive("other.example_G5");

        // The repeat of the first batch yields no intent, while the older message 150 still does:
        // two intents, of 2 and 1 messages.
        server.publish(DOMAIN + "/broadcast", messages("b", 199, 200, null));
        server.publish(DOMAIN + "/broadcast", messages("b", 199, 200, null));
        server.publish(DOMAIN + "/broadcast", messages("b", 150, 150, null));
        await(() -> got.size() == 2);
        assertEquals(DOMAIN + "/broadcast", got.get(0).getStringExtra("topic"));
        assertEquals(2, count(got.get(0)));
        assertEquals(1, count(got.get(1)));
        // The stored broadcast timestamp is the newest, 200, not the last delivered, 150.
        await(() -> "200".equals(prefs.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", null)));

        // 120 attachment messages arrive split into intents of 50, 50 and 20, and 120 is stored.
        server.publish(DOMAIN + "/attachment", messages("a", 1, 120, null));
        await(() -> got.size() == 5);
        assertEquals(50, count(got.get(2)));
        assertEquals(50, count(got.get(3)));
        assertEquals(20, count(got.get(4)));
        await(() -> "120".equals(prefs.getString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP", null)));

        // The other domain's specify message reaches no receiver; the own domain's arrives as the
        // sixth intent.
        server.publish("other.example/specify", messages("o", 1, 1, "alice"));
        server.publish(DOMAIN + "/specify", messages("p", 1, 1, "alice"));
        await(() -> got.size() == 6);
        assertEquals(DOMAIN + "/specify", got.get(5).getStringExtra("topic"));
        assertTrue(other.isEmpty());
    }

    @Test
    public void specifyBeforeTheDomainIsVerifiedIsRefusedThreeTimes() throws Exception {
        init();
        // With the server silent, reconnect2 gets no answer and the domain stays unverified.
        server.answering = false;
        start();
        List<Intent> got = receive(DOMAIN + "_G5");
        for (int i = 1; i <= 4; i++) {
            server.publish(DOMAIN + "/specify", messages("p", i, i, "alice"));
        }
        // Of four specify messages only the fourth gets through, so the first three were refused.
        await(() -> got.size() == 1);
        assertTrue(got.get(0).getStringExtra("message").contains("p4"));
    }

    @Test
    public void specifyMessageIsAcknowledgedOnce() throws Exception {
        startVerified();
        List<Intent> got = receive(DOMAIN + "_G5");
        server.publish(DOMAIN + "/specify", messages("p", 500, 501, "alice"));
        await(() -> got.size() == 1);
        String message = got.get(0).getStringExtra("message");

        manager.ackMessage(host.app, DOMAIN, message);
        await(() -> server.payloads(DOMAIN + "/ack").size() == 1);
        // One ack per user: msgIds and types are joined by ";", one entry per message, and the
        // user's stored timestamp becomes the newest acked, 501.
        JSONObject ack = new JSONObject(server.payloads(DOMAIN + "/ack").get(0));
        assertEquals("alice", ack.getString("user"));
        assertEquals(2, ack.getString("msgIds").split(";").length);
        assertEquals("notice;notice", ack.getString("types"));
        await(() -> "501".equals(prefs.getString("com.netase.pomelo.timestamp_G5" + DOMAIN + ":alice", null)));

        // Acking the same message again sends nothing; a new message 502 sends the second ack, and
        // the extra step confirms no third follows.
        manager.ackMessage(host.app, DOMAIN, message);
        manager.ackMessage(host.app, DOMAIN, messages("p", 502, 502, "alice"));
        await(() -> server.payloads(DOMAIN + "/ack").size() == 2);
        host.step();
        assertEquals(2, server.payloads(DOMAIN + "/ack").size());
        assertTrue(server.payloads(DOMAIN + "/ack").get(1).contains("p502"));

        // An empty domain or empty message is dropped before any start intent is sent.
        manager.ackMessage(host.app, "", message);
        manager.ackMessage(host.app, DOMAIN, "");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void reconnectSendsSavedStateAndUnbindsFailedUsers() throws Exception {
        init();
        // Seeds the state a previous session would have left: broadcast and attachment timestamps
        // plus two bound users, one with a signature and one without.
        prefs.edit().putString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "300")
                .putString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP", "400")
                .putString("com.netase.pomelo.timestamp_G5" + DOMAIN + ":alice", "5")
                .putString("com.netase.pomelo.signature_G5" + DOMAIN + ":alice", "sig")
                .putString("com.netase.pomelo.timestamp_G5" + DOMAIN + ":bob", "7").commit();
        start();
        await(() -> server.payloads("reconnect2").size() == 1);
        JSONObject sent = new JSONObject(server.payloads("reconnect2").get(0));
        // Each value is domain-prefixed; users entries read domain:user:timestamp:signature, so an
        // empty signature leaves a trailing colon.
        assertEquals(DOMAIN + ":300", sent.getString("broadcast"));
        assertEquals(DOMAIN + ":400", sent.getString("attachment"));
        assertTrue(sent.getString("users").contains(DOMAIN + ":alice:5:sig"));
        assertTrue(sent.getString("users").contains(DOMAIN + ":bob:7:"));
        // code 400 for bob, whose signature is empty: his binding goes
        await(() -> !prefs.contains("com.netase.pomelo.timestamp_G5" + DOMAIN + ":bob"));
        // The user with a signature keeps it.
        assertEquals("sig", prefs.getString("com.netase.pomelo.signature_G5" + DOMAIN + ":alice", null));

        // after a loss the service sends its own reconnect data
        server.dropConnections();
        await(() -> host.alarm(RECONNECT) != null);
        host.fireAlarm(RECONNECT);
        await(() -> server.payloads("reconnect2").size() == 2);
        // Built from the service's own data: only the remaining user, and the broadcast timestamp
        // it had loaded.
        JSONObject own = new JSONObject(server.payloads("reconnect2").get(1));
        assertEquals(DOMAIN + ":alice:5:sig", own.getString("users"));
        assertEquals(DOMAIN + ":300", own.getString("broadcast"));
    }

    @Test
    public void failedUsersOfYoudaoAreReportedToTheApp() throws Exception {
        startVerified();
        String youdao = "note.youdao.com";
        List<Intent> got = receive(youdao + "_G5");
        // the answer goes to that domain's own app, so wait for the server
        manager.bindAccount(host.app, "carol", youdao, "key", "1.0", "sig", "n", "9", false, null, e -> { });
        await(() -> server.payloads(youdao + "/bind").size() == 1);
        server.dropConnections();
        await(() -> host.alarm(RECONNECT) != null);
        host.fireAlarm(RECONNECT);
        await(() -> server.payloads("reconnect2").size() == 2);

        // cancelled while the link is down: the next reconnect carries carol with no signature
        server.dropConnections();
        await(() -> host.alarm(RECONNECT) != null);
        // Cancelled while the reconnect alarm is pending; step() runs the cancel before the alarm
        // is fired.
        manager.cancelBind(host.app, youdao, "carol", e -> { });
        host.step();
        host.fireAlarm(RECONNECT);
        await(() -> got.size() == 1);
        // The app receives a broadcast with topic failedUsers whose message is the user name.
        assertEquals("failedUsers", got.get(0).getStringExtra("topic"));
        assertEquals("carol", got.get(0).getStringExtra("message"));
    }

    @Test
    public void heartbeatPingsAndBacksOff() throws Exception {
        startVerified();
        long interval = 0;
        // Thirty beats: each firing must bring one ping, a pong that clears the timeout alarm, and
        // a new heartbeat alarm.
        for (int beat = 1; beat <= 30; beat++) {
            final int sent = beat;
            assertTrue(host.fireAlarm(HEARTBEAT));
            await(() -> server.payloads("ping").size() == sent && host.alarm(HEARTBEAT) != null
                    && host.alarm(TIMEOUT) == null);
            long next = host.alarm(HEARTBEAT).getTriggerAtMs() - System.currentTimeMillis();
            // The interval never exceeds 10 minutes; it stays at most 1 minute through beat 5,
            // exceeds 1 minute from beat 6, and passes 9 minutes by beat 30.
            assertTrue(next <= 10 * 60 * 1000);
            if (beat == 5) {
                assertTrue(next <= 60 * 1000);
            }
            if (beat == 6) {
                assertTrue(next > 60 * 1000);
            }
            interval = next;
        }
        assertTrue(interval > 9 * 60 * 1000);

        // no pong: the timeout runs the connection-lost work and schedules a reconnect
        server.answering = false;
        host.fireAlarm(HEARTBEAT);
        await(() -> host.alarm(TIMEOUT) != null && host.alarm(HEARTBEAT) != null);
        host.fireAlarm(TIMEOUT);
        await(() -> host.alarm(RECONNECT) != null && server.getClients().isEmpty());
        assertNull(host.alarm(HEARTBEAT));
    }

    @Test
    public void lostConnectionIsReportedAndReconnected() throws Exception {
        init();
        List<Event> events = new CopyOnWriteArrayList<Event>();
        // One list collects all four event types in arrival order; the first is the initial
        // connect.
        for (EventType type : new EventType[] {EventType.SERVICE_CONNECT, EventType.SERVICE_DISCONNECT,
                EventType.SERVICE_CONNECT_FAILED, EventType.SERVICE_SEND_FAILED}) {
            manager.addEventHandler(host.app, type, events::add);
        }
        start();
        await(() -> server.payloads("reconnect2").size() == 1);
        server.dropConnections();
        // A dropped link gives a disconnect event with code 510 and a pending reconnect; firing it
        // connects again.
        await(() -> events.size() == 2 && host.alarm(RECONNECT) != null);
        assertEquals(EventType.SERVICE_DISCONNECT, events.get(1).getType());
        assertEquals(510, events.get(1).getError().getErrorType());
        host.fireAlarm(RECONNECT);
        await(() -> events.size() == 3);
        assertEquals(EventType.SERVICE_CONNECT, events.get(2).getType());

        // the server is gone: each try fails with 520 and waits longer, up to 5 minutes
        int port = server.getPort();
        server.close();
        // Closing the server produces one more event and a reconnect alarm before the retries.
        await(() -> events.size() == 4 && host.alarm(RECONNECT) != null);
        for (int retry = 1; retry <= 7; retry++) {
            final int before = events.size();
            host.fireAlarm(RECONNECT);
            await(() -> events.size() == before + 1 && host.alarm(RECONNECT) != null);
            assertEquals(EventType.SERVICE_CONNECT_FAILED, events.get(before).getType());
            assertEquals(520, events.get(before).getError().getErrorType());
            long wait = host.alarm(RECONNECT).getTriggerAtMs() - System.currentTimeMillis();
            // The expected delay is below min(retry, 5) minutes and above half of that less a
            // second; retry 3 gives between 89 and 180 seconds. From retry 6 it is over 4 minutes.
            long step = Math.min(retry, 5) * 60 * 1000L;
            assertTrue(retry > 5 ? wait > 4 * 60 * 1000 : wait < step && wait > step / 2 - 1000);
        }

        // the network goes and comes back: 500, then a connect to the server that is back
        server = new PushServer(port);
        host.setNetwork(false);
        await(() -> events.get(events.size() - 1).getError() != null
                && events.get(events.size() - 1).getError().getErrorType() == 500);
        // With the network down, an ack cannot be sent and gives SERVICE_SEND_FAILED with 530.
        manager.ackMessage(host.app, DOMAIN, messages("p", 1, 1, "alice"));
        await(() -> events.get(events.size() - 1).getType() == EventType.SERVICE_SEND_FAILED);
        assertEquals(530, events.get(events.size() - 1).getError().getErrorType());
        host.setNetwork(true);
        // Restoring the network connects again without the test firing the reconnect alarm.
        await(() -> events.get(events.size() - 1).getType() == EventType.SERVICE_CONNECT);
        assertEquals(1, server.getClients().size());
    }
}
