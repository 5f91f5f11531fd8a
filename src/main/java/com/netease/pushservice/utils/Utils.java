/*
 * Static helpers for a push client. transformJSONData builds outgoing JSON payloads from a
 * MessageType plus positional string arguments, and transformEvent turns incoming JSON replies
 * into Event objects. processEvent and addEvent share a Context-keyed map of handlers, which
 * callers fill through addEvent and later notify through processEvent. The remaining helpers
 * produce message ids from one static counter, randomized delays, a device identifier, the highest
 * running versioned service number and the body of an HTTP GET.
 */
package com.netease.pushservice.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类<p>
 * 包含并提供各种常用的静态方法
 */
public class Utils {
    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String LOGTAG = LogUtil.makeLogTag(Utils.class);

    /**
     * 转换主题<p>
     * 
     * @param type
     * @param domain
     * @return 返回转换后的主题
     * @see MessageType
     */
    public static String transformTopic(MessageType type, String domain) {
        LogUtil.d(LOGTAG, "transformTopic()...");
        // The result is domain, "/", then the type's toString(); a null domain is appended by
        // StringBuffer as the text "null".
        StringBuffer buffer = new StringBuffer();

        buffer.append(domain);
        buffer.append("/");
        buffer.append(type.toString());

        return buffer.toString();
    }

    /**
     * 转换事件
     * 
     * @param type
     * @param message
     * @return 返回转换后的事件，失败时返回null
     */
    public static Event transformEvent(MessageType type, String message) {
        LogUtil.d(LOGTAG, "transformEvent()...");
        Event event = new Event();
        int code = 0;

        // Both a body that is not valid JSON and a body without an integer "code" throw
        // JSONException here, and the method returns null before any type mapping is done.
        try {
            JSONObject data = new JSONObject(message);
            event.setMsg(data);
            code = data.getInt("code");
        } catch (JSONException e) {
            LogUtil.e(LOGTAG, "new JSONObject failed --> JSON exception ", e);
            return null;
        }


        // Only the failure branch sets an error: its type is the raw code and its description is
        // looked up in ConfigManager.codeProps under the code's decimal text, so code 12 reads the
        // property "12". When codeProps is null the description stays unset, and setSuccess is
        // never called in this branch.
        if (code == com.netease.pushservice.event.Error.SUCCESS) {
            event.setSuccess(true);
            event.setError(null);
        } else {
            com.netease.pushservice.event.Error error = new com.netease.pushservice.event.Error();
            error.setErrorType(code);
            if (ConfigManager.codeProps != null) {
                error.setErrorDes(ConfigManager.codeProps.getProperty(String.valueOf(code)));
            }
            event.setError(error);
        }



        // Only reply types (the four ack types and the five service_* types) map to an EventType;
        // any other type returns null even after the JSON parsed, so callers must pass a reply
        // type.
        switch (type) {
        case registerack:
            event.setType(EventType.REGISTER);
            break;
        case bindack:
            event.setType(EventType.BIND_ACCOUNT);
            break;
        case cancel_bindack:
            event.setType(EventType.CANCEL_BIND_ACCOUNT);
            break;
        case reportInfoack:
            event.setType(EventType.REPORT_INFORMATION);
            break;
        case service_connect:
            event.setType(EventType.SERVICE_CONNECT);
            break;
        case service_connect_failed:
            event.setType(EventType.SERVICE_CONNECT_FAILED);
            break;
        case service_disconnect:
            event.setType(EventType.SERVICE_DISCONNECT);
            break;
        case service_send_failed:
            event.setType(EventType.SERVICE_SEND_FAILED);
            break;
        case service_heartbeat_failed:
            event.setType(EventType.SERVICE_HEARTBEAT_FAILED);
            break;
        default:
            LogUtil.e(LOGTAG, "error system message type");
            return null;
        }

        // getType() is non-null here because every branch that reaches this line has set a type.
        LogUtil.d(LOGTAG, "event success is : " + event.isSuccess() + " event type: "
                + event.getType().toString());
        return event;
    }

    /**
     * 转换为json数据
     * 
     * @param type
     * @param headerKV
     * @param domains
     * @param data
     * @return 转换后的json数据
     * @see MessageType
     */
    public static String transformJSONData(MessageType type, Map headerKV, Set<String> domains,
            String... data) {
        LogUtil.d(LOGTAG, "transformJSONData()...");
        JSONObject jsonData = new JSONObject();
        String valueString = "";
        String[] values = null;
        int i = 0;
        Iterator iter = null;

        // Header entries go in first, so a later put with the same key, such as "deviceId",
        // replaces the header value.
        if (headerKV != null) {
            iter = headerKV.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                try {
                    jsonData.put(entry.getKey().toString(), entry.getValue().toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }


        // Domains are joined with ";" and no trailing separator, so {"a","b"} gives "a;b" in the
        // set's iteration order. An empty set gives "", and values stays null only when domains is
        // null.
        if (domains != null) {
            values = new String[domains.size()];
            values = domains.toArray(values);
            for (i = 0; i < values.length; i++) {
                if (i != values.length - 1) {
                    valueString = valueString + values[i] + ";";
                } else {
                    valueString = valueString + values[i];
                }
            }
        }


        // From here data is read by position. Each type needs at least this many elements:
        // register 7, bind 12, reg_bind 9, cancel_bind, ordinary, reportInfo, reconnect, offline
        // and ack 3, reconnect2 4, verify 2, uninstall and the service types 1. A shorter array
        // throws ArrayIndexOutOfBoundsException, which these catch blocks do not handle.
        i = 0;
        switch (type) {
        case register:
        case bind:
            try {
                jsonData.put("deviceId", data[i]);
                i++;
                jsonData.put("deviceModel", data[i]);
                i++;
                jsonData.put("osVersion", data[i]);
                i++;
                jsonData.put("sdkVersion", data[i]);
                i++;
                jsonData.put("productVersion", data[i]);
                i++;
                jsonData.put("productKey", data[i]);
                i++;
                jsonData.put("msgId", data[i]);
                // bind sends the seven register fields at indices 0 to 6, then the account fields
                // at indices 7 to 11.
                if (type == MessageType.bind) {
                    i++;
                    jsonData.put("user", data[i]);
                    i++;
                    jsonData.put("timestamp", data[i]);
                    i++;
                    jsonData.put("signature", data[i]);
                    i++;
                    jsonData.put("nonce", data[i]);
                    i++;
                    jsonData.put("expire_time", data[i]);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add register|bind message failed--> JSON exception ", e);
            }
            break;
        // Each field is preceded by i++, so fields come from data[1] to data[8]. data[0] is read
        // only as a flag at the end.
        case reg_bind:
            try {
                i++;
                jsonData.put("user", data[i]);
                i++;
                jsonData.put("deviceId", data[i]);
                i++;
                jsonData.put("timestamp", data[i]);
                i++;
                jsonData.put("msgId", data[i]);
                i++;
                jsonData.put("signature", data[i]);
                i++;
                jsonData.put("productKey", data[i]);
                i++;
                jsonData.put("nonce", data[i]);
                i++;
                jsonData.put("expire_time", data[i]);
                // When data[0] is "yes", the nonce put from data[7] is removed again, so the
                // payload carries no "nonce" key.
                if (data[0].equals("yes") && jsonData.has("nonce")) {
                    jsonData.remove("nonce");
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add reg_bind message failed--> JSON exception ", e);
            }
            break;
        case cancel_bind:
            try {
                jsonData.put("user", data[i]);
                i++;
                jsonData.put("msgId", data[i]);
                i++;
                jsonData.put("deviceId", data[i]);
            } catch (JSONException e1) {
                LogUtil.e(LOGTAG, "add cancel_bind message failed --> JSON exception ", e1);
            }
            break;
        case ordinary:
            try {
                jsonData.put("msgId", data[i]);
                i++;
                jsonData.put("domain", data[i]);
                i++;
                jsonData.put("deviceId", data[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add ordinary message failed --> JSON exception ", e);
            }
            break;
        case reportInfo:
            try {
                jsonData.put("msgId", data[i]);
                i++;
                jsonData.put("domain", data[i]);
                i++;
                jsonData.put("deviceId", data[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add report information message failed --> JSON exception ", e);
            }
            break;
        case reconnect:
            try {
                jsonData.put("deviceId", data[i]);
                i++;
                jsonData.put("broadcast", data[i]);
                i++;
                jsonData.put("attachment", data[i]);
                // "users" is added whenever domains was non-null, so an empty set still produces
                // "users":"".
                if (values != null) {
                    jsonData.put("users", valueString);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add reconnect message failed --> JSON exception ", e);
            }
            break;
        case reconnect2:
            try {
                jsonData.put("deviceId", data[i]);
                i++;
                // Unlike reconnect, empty strings are left out entirely, and users comes from
                // data[3] rather than from the domains set.
                if (!data[i].equals("")) {
                    jsonData.put("broadcast", data[i]);
                }
                i++;
                if (!data[i].equals("")) {
                    jsonData.put("attachment", data[i]);
                }
                i++;
                if (!data[i].equals("")) {
                    jsonData.put("users", data[i]);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add reconnect2 message failed --> JSON exception ", e);
            }
            break;
        case uninstall:
            try {
                jsonData.put("deviceId", data[i]);
                // "domains" holds the joined set, or "" when domains was null.
                jsonData.put("domains", valueString);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add uninstall message failed --> JSON exception ", e);
            }
            break;
        case verify:
            try {
                jsonData.put("key", data[i]);
                i++;
                jsonData.put("platform", data[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add verify message failed --> JSON exception ", e);
            }
            break;
        case ack:
            try {
                jsonData.put("user", data[i]);
                // Here the domains set carries message ids, which are joined with ";" under
                // "msgIds".
                jsonData.put("msgIds", valueString);
                i++;
                jsonData.put("types", data[i]);
                i++;
                // timestamp is optional, but data must still have a third element, which may be
                // null.
                if (data[i] != null) {
                    jsonData.put("timestamp", data[i]);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add ack message failed --> JSON exception ", e);
            }
            break;
        case offline:
            try {
                jsonData.put("deviceId", data[i]);
                i++;
                jsonData.put("broadcast", data[i]);
                i++;
                jsonData.put("attachment", data[i]);
                if (values != null) {
                    jsonData.put("users", valueString);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add offline message failed --> JSON exception ", e);
            }
            break;
        case service_connect:
        case service_connect_failed:
        case service_disconnect:
        case service_send_failed:
        case service_heartbeat_failed:
            // The code is stored as the string passed in, not as a number.
            try {
                jsonData.put("code", data[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add service_event message failed --> JSON exception ", e);
            }
            break;
        // Unhandled types still return the JSON built so far, holding only the header fields.
        default:
            LogUtil.d(LOGTAG, "error message type");
            break;
        }

        return jsonData.toString();
    }

    /**
     * 生成随机等待时间
     * 
     * @param intervalTime
     * @return 返回生成的时间
     */
    public static int randomWaitTime(int intervalTime) {
        LogUtil.d(LOGTAG, "randomWaitTime()...");
        Random random = new Random();
        double f = random.nextDouble();
        // nextDouble gives f in [0,1), and the lower half is shifted up, so f always ends in
        // [0.5,1). With 1000, f = 0.2 becomes 0.7 and the result is 700; f = 0.9 gives 900; the
        // cast truncates.
        if (f < 0.5) {
            f = f + 0.5;
        }
        intervalTime = (int) (intervalTime * f);
        LogUtil.d(LOGTAG, "generate a random long number : " + intervalTime);
        return intervalTime;
    }

    /**
     * 处理事件
     * 
     * @param eventObservers
     * @param type
     */
    public static void processEvent(Map<Context, List<EventHandler>> eventObservers, EventType type) {
        LogUtil.d(LOGTAG, "processEvent()...");
        Iterator<Map.Entry<Context, List<EventHandler>>> iter =
                eventObservers.entrySet().iterator();

        // Every handler under every Context receives its own new Event marked successful, with no
        // error and the given type; a handler stored under two contexts is called twice.
        while (iter.hasNext()) {
            Map.Entry<Context, List<EventHandler>> entry = iter.next();
            if (entry.getValue() != null) {
                for (EventHandler eh : entry.getValue()) {
                    Event event = new Event();
                    event.setSuccess(true);
                    event.setType(type);
                    event.setError(null);
                    eh.processEvent(event);
                }
            }
        }
    }

    /**
     * 添加事件
     * 
     * @param eventObservers
     * @param context
     * @param eventHandler
     */
    public static void addEvent(Map<Context, List<EventHandler>> eventObservers, Context context,
            EventHandler eventHandler) {
        LogUtil.d(LOGTAG, "addEvent()...");
        List<EventHandler> bindList = null;

        // The first handler for a Context creates its list, and later ones append to the stored
        // list. The same handler added twice is kept twice and notified twice.
        if (!eventObservers.containsKey(context)) {
            bindList = new ArrayList<EventHandler>();
        } else {
            bindList = eventObservers.get(context);
        }

        bindList.add(eventHandler);
        eventObservers.put(context, bindList);
    }

    /**
     * 获得所有的注册域名
     * 
     * @return 返回所有的注册域名
     */
    public static Set<String> getAllRegisterDomains() {
        LogUtil.d(LOGTAG, "getAllRegisterDomains()...");
        // Returns null rather than an empty set when the properties file is not available.
        Properties props = FileUtil.getAllProperties("register_domain.dat");
        if (props == null) {
            return null;
        }
        Set<String> domainSet = new HashSet<String>();
        String domainKey = null;
        Iterator<Object> keyIter = props.keySet().iterator();
        while (keyIter.hasNext()) {
            domainKey = keyIter.next().toString();
            // Each stored value is decoded through FileUtil.binary2str. Empty results are skipped
            // and duplicate domains collapse in the set.
            String domainStr = FileUtil.binary2str(props.getProperty(domainKey));
            if (!domainStr.equals("") && domainStr != null)
                domainSet.add(domainStr);
        }

        // Returns null when no non-empty domain remains, so callers must check for null rather
        // than for emptiness.
        if (domainSet.size() == 0) {
            return null;
        }

        return domainSet;
    }



    /**
     * One counter is shared by all prefixes, so consecutive calls for register then bind give "r0"
     * then "b1".
     */
    private static long id = 0;

    /**
     * 生成ID
     * 
     * @param type
     * @return 返回生成的ID
     * @see MessageType
     */
    public static String generateMsgId(MessageType type) {
        LogUtil.d(LOGTAG, "generateMsgId()...");
        String msgId = null;
        // Reset before use: when the counter reaches Long.MAX_VALUE it restarts at 0, so
        // Long.MAX_VALUE itself is never issued.
        if (id == Long.MAX_VALUE) {
            id = 0;
        }
        switch (type) {
        case register:
            msgId = "r" + id++;
            break;
        case bind:
            msgId = "b" + id++;
            break;
        case cancel_bind:
            msgId = "c" + id++;
            break;
        case ordinary:
            msgId = "s" + id++;
            break;
        case reportInfo:
            msgId = "i" + id++;
            break;
        // For other types the result is null and the counter does not advance.
        default:
            LogUtil.d(LOGTAG, "error message type to generate message id.");
            break;
        }

        return msgId;
    }


    /**
     * 新版服务是否存在
     * 
     * @param context
     * @return 新版服务已启动返回true，否则为false 
     */
    public static boolean hasLargerVersionService(Context context) {
        LogUtil.d(LOGTAG, "hasLargerVersionService()...");
        boolean hasLargerVersionService = false;
        int version = Utils.getServiceVersion(context);
        // The result is true only when the highest running version is strictly above
        // Constants.SERVICE_VERSION.
        if (version <= Constants.SERVICE_VERSION) {
            hasLargerVersionService = false;
        } else {
            hasLargerVersionService = true;
        }

        return hasLargerVersionService;
    }

    /**
     * 获得服务版本
     * 
     * @param context
     * @return 返回该服务的版本号
     */
    public static int getServiceVersion(Context context) {
        LogUtil.d(LOGTAG, "getServiceVersion()...");
        int serviceVersion = -1;
        int tempVersion = -1;
        ActivityManager myManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks the ActivityManager for all running services without a limit.
        List<ActivityManager.RunningServiceInfo> runningService =
                myManager.getRunningServices(Integer.MAX_VALUE);

        if (runningService.size() == 0)
            return serviceVersion;

        for (int i = 0; i < runningService.size(); i++) {
            ActivityManager.RunningServiceInfo svcInfo = runningService.get(i);
            ComponentName serviceCMP = svcInfo.service;
            // Matches started services whose class name contains the versioned service-class
            // prefix, and parses the text after the prefix's length as the version. A name ending
            // in the prefix plus "3" yields 3, and the highest match wins; -1 means none was
            // found.
            if (serviceCMP.getClassName().contains(
                    "com.netease.pushservice.core.PushLMessageService_V")
                    && svcInfo.started) {
                // A non-numeric suffix makes Integer.parseInt throw NumberFormatException, which
                // is not caught in this method.
                tempVersion =
                        Integer.parseInt(serviceCMP.getClassName().substring(
                                "com.netease.pushservice.core.PushLMessageService_V".length()));
                if (tempVersion > serviceVersion) {
                    serviceVersion = tempVersion;
                }
            }
        }

        return serviceVersion;
    }

    /**
     * 生成UUID
     * 
     * @param context
     * @return 返回生成的UUID
     */
    public static String generateUUID(Context context) {
        LogUtil.d(LOGTAG, "generateUUID()...");
        String uuid = null;
        // The IMEI is tried first, and the Wi-Fi MAC when the IMEI is null, empty or its lookup
        // fails. An exception from either lookup is logged and leaves uuid as it was.
        try {
            uuid = getPhoneIMEI(context);
        } catch (Exception e) {
            LogUtil.e(LOGTAG, "get phone imei failed", e);
        }
        try {
            if (TextUtils.isEmpty(uuid)) {
                uuid = getWifiMacAddress(context);
            }
        } catch (Exception e) {
            LogUtil.e(LOGTAG, "get wifi mac address failed", e);
        }

        // When both lookups gave nothing, the result is only the suffix; an IMEI of "123" gives
        // "123_G5".
        if (uuid == null) {
            uuid = "";
        }
        uuid = uuid + "_G5";
        LogUtil.d("uuid is :", uuid);
        return uuid;
    }

    private static String getPhoneIMEI(Context context) {
        LogUtil.d(LOGTAG, "getPhoneIMEI()...");
        TelephonyManager mTelephonyMgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any exception from this lookup is caught and logged by generateUUID.
        return mTelephonyMgr.getDeviceId();
    }

    private static String getWifiMacAddress(Context context) {
        LogUtil.d(LOGTAG, "getWifiMacAddress()...");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        // Like the IMEI lookup, an exception here is caught and logged by generateUUID.
        return info.getMacAddress();
    }

    /**
     * HTTP响应
     * 
     * @param urlString
     * @return 返回HTTP GET请求的响应内容，出错时返回已读取的部分
     */
    public static String getHttpResponse(String urlString) {
        LogUtil.d(LOGTAG, "getHttpResponse()...");
        HttpURLConnection c = null;
        // Starting from "" means a failure before any read returns an empty string rather than
        // null.
        String body = "";
        try {
            URL u = new URL(urlString);
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(Constants.HTTP_CONNECT_TIMEOUT);
            c.setReadTimeout(Constants.HTTP_READ_TIMEOUT);
            c.setRequestMethod("GET");
            BufferedReader rd =
                    new BufferedReader(new InputStreamReader(c.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                // readLine strips line terminators, so a body of "a\nb" is returned as "ab".
                body += line;
            }
            rd.close();
        } catch (Exception e) {
            LogUtil.e(LOGTAG, "http request error", e);
        } finally {
            if (c != null) {
                // Runs on both success and failure, so the connection is released even when
                // reading throws.
                c.disconnect();
            }
        }
        return body;
    }

    /**
     * 获得随机数
     * 
     * @param max
     * @return 返回生成的随机数
     */
    public static int getRandomNum(int max) {
        Random rand = new Random();
        // The result lies in [0, max); a max of zero or below makes nextInt throw
        // IllegalArgumentException.
        return rand.nextInt(max);
    }
}
