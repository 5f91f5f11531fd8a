/*
 * Exercises Utils and FileUtil directly, without a service or server. transformJSONData turns
 * positional strings into named JSON fields by MessageType, and transformEvent maps an answer's
 * code to an Event. FileUtil keeps .dat files whose names and contents pass through str2binary,
 * under external storage. The last tests pin Message equality, the device id fallback and the
 * range of randomWaitTime.
 */
package com.netease.pushservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.netease.pushservice.AndroidHost;
import com.netease.pushservice.core.Message;
import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Arrays;

/** The rules under the jobs: request bodies, events from answers, the .dat file format. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * No extra map and no id set; the strings are read by position, so their order decides the
     * field each lands in.
     */
    private static JSONObject json(MessageType type, String... data) throws Exception {
        return new JSONObject(Utils.transformJSONData(type, null, null, data));
    }

    @Test
    public void registerAndBindBodies() throws Exception {
        // Positions as asserted: 0 deviceId, 2 osVersion, 5 productKey, 6 msgId; the map's entries
        // become fields of their own.
        JSONObject register = new JSONObject(Utils.transformJSONData(MessageType.register,
                Collections.singletonMap("channel", "store"), null,
                "dev", "model", "15", "1.0.0", "2.0", "key", "r0"));
        assertEquals("dev", register.getString("deviceId"));
        assertEquals("15", register.getString("osVersion"));
        assertEquals("key", register.getString("productKey"));
        assertEquals("r0", register.getString("msgId"));
        assertEquals("store", register.getString("channel"));
        assertFalse(register.has("user"));

        // A bind takes the same first seven strings, then user at 7, signature at 9 and
        // expire_time at 11.
        JSONObject bind = json(MessageType.bind, "dev", "model", "15", "1.0.0", "2.0", "key", "b1",
                "alice", "0", "sig", "nonce", "99");
        assertEquals("b1", bind.getString("msgId"));
        assertEquals("alice", bind.getString("user"));
        assertEquals("sig", bind.getString("signature"));
        assertEquals("99", bind.getString("expire_time"));
    }

    @Test
    public void regBindSkipsItsFlagAndDropsNonceWhenLoggedIn() throws Exception {
        // The first string is a flag that never appears in the body: "yes" leaves out the nonce,
        // "no" keeps it; the rest begin with user and deviceId, an order unlike bind's.
        JSONObject in = json(MessageType.reg_bind, "yes", "alice", "dev", "5", "b2", "sig", "key",
                "nonce", "99");
        assertEquals("alice", in.getString("user"));
        assertEquals("dev", in.getString("deviceId"));
        assertEquals("99", in.getString("expire_time"));
        assertFalse(in.has("nonce"));

        JSONObject out = json(MessageType.reg_bind, "no", "alice", "dev", "5", "b2", "sig", "key",
                "nonce", "99");
        assertEquals("nonce", out.getString("nonce"));
    }

    @Test
    public void reconnect2LeavesOutEmptyFieldsAndAckJoinsIds() throws Exception {
        // The empty third string makes attachment absent rather than an empty field.
        JSONObject reconnect = json(MessageType.reconnect2, "dev", "d:5", "", "d:alice:0:sig");
        assertEquals("d:5", reconnect.getString("broadcast"));
        assertFalse(reconnect.has("attachment"));
        assertEquals("d:alice:0:sig", reconnect.getString("users"));

        // The id set is joined with ';' in iteration order, which the LinkedHashSet fixes as m1
        // then m2; the null last string leaves out timestamp.
        JSONObject ack = new JSONObject(Utils.transformJSONData(MessageType.ack, null,
                new LinkedHashSet<String>(Arrays.asList("m1", "m2")), "alice", "t1;t2", null));
        assertEquals("alice", ack.getString("user"));
        assertEquals("m1;m2", ack.getString("msgIds"));
        assertEquals("t1;t2", ack.getString("types"));
        assertFalse(ack.has("timestamp"));
    }

    @Test
    public void eventsFromAnswers() {
        ServiceManager.getInstance().init("127.0.0.1", 7002, new AndroidHost().app);

        // bindack maps to BIND_ACCOUNT; code 200 gives a success with a null error.
        Event ok = Utils.transformEvent(MessageType.bindack, "{\"code\":200,\"msgId\":\"b0\"}");
        assertTrue(ok.isSuccess());
        assertEquals(EventType.BIND_ACCOUNT, ok.getType());
        assertNull(ok.getError());

        // Code 401 keeps its number as the error type and gets the description "illegal
        // arguments", the same refusal ServiceJobsTest gets from the server.
        Event refused = Utils.transformEvent(MessageType.registerack, "{\"code\":401,\"msgId\":\"r0\"}");
        assertFalse(refused.isSuccess());
        assertEquals(EventType.REGISTER, refused.getType());
        assertEquals(401, refused.getError().getErrorType());
        assertEquals("illegal arguments", refused.getError().getErrorDes());

        // An answer without a code gives no event at all, not a failed one.
        assertNull(Utils.transformEvent(MessageType.registerack, "{\"msgId\":\"r0\"}"));
    }

    @Test
    public void datFilesKeepPropertiesAndValuesInBase64() throws Exception {
        // Two packages write into one register_domain.dat; each keeps its own value, and
        // getAllRegisterDomains collects them all.
        FileUtil.writeProperty("register_domain.dat", "com.example.app", "push.example");
        FileUtil.writeProperty("register_domain.dat", "com.example.other", "other.example");
        assertEquals("push.example", FileUtil.getProperty("register_domain.dat", "com.example.app"));
        assertEquals(new LinkedHashSet<String>(Arrays.asList("push.example", "other.example")),
                Utils.getAllRegisterDomains());
        // A package never written gives null.
        assertNull(FileUtil.getProperty("register_domain.dat", "com.example.none"));

        FileUtil.writeValue("uninstall.dat", "push.example");
        assertEquals(Collections.singleton("push.example"), FileUtil.getValues("uninstall.dat"));
        // Input that does not decode gives an empty string rather than an exception.
        assertEquals("", FileUtil.binary2str("not base64!"));
        assertEquals("push.example", FileUtil.binary2str(FileUtil.str2binary("push.example")));
        // The file sits in external storage under netease_pushservice, named by the encoded file
        // name and holding the encoded value; trim allows whitespace around it.
        String stored = new String(java.nio.file.Files.readAllBytes(
                android.os.Environment.getExternalStorageDirectory().toPath()
                        .resolve("netease_pushservice").resolve(FileUtil.str2binary("uninstall.dat"))));
        assertEquals(FileUtil.str2binary("push.example"), stored.trim());
    }

    @Test
    public void messagesWithOneIdAreOneInAHashSet() throws Exception {
        HashSet<Message> set = new HashSet<Message>();
        // Same topic and msgId but different other fields: the set keeps one, so a field such as
        // user does not count for equality.
        set.add(new Message("push.example/specify", new JSONObject("{\"msgId\":\"m1\"}")));
        set.add(new Message("push.example/specify", new JSONObject("{\"msgId\":\"m1\",\"user\":\"u\"}")));
        assertEquals(1, set.size());
    }

    @Test
    public void deviceIdFallsBackToWifiWhenPhoneStateIsRefused() {
        Context app = RuntimeEnvironment.getApplication();
        // Without READ_PHONE_STATE the id is the Wi-Fi MAC address with "_G5" appended.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(wifi.getConnectionInfo().getMacAddress() + "_G5", Utils.generateUUID(app));
    }

    @Test
    public void randomWaitIsAtLeastHalfAndBelowTheInterval() {
        // 200 draws of randomWaitTime(60000) must all fall from 30000 up to 59999, half the
        // interval up to just below it.
        for (int i = 0; i < 200; i++) {
            int wait = Utils.randomWaitTime(60000);
            assertTrue(wait >= 30000 && wait < 60000);
        }
    }
}
