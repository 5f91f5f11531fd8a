/*
 * Central constants shared across the push service. They cover preference and meta-data key names,
 * broadcast action and intent-extra names, data-file names kept under a folder on external
 * storage, classpath properties locations, and timing and threshold values for reconnects and
 * heartbeats. Several action and preference names append VERSION, so changing VERSION renames all
 * of them together and makes earlier stored or registered names stop matching. Durations are in
 * milliseconds unless a name says seconds.
 */
package com.netease.pushservice.utils;

/**
 * Every field is a compile-time constant, so Java inlines it into the classes that use it. Change
 * a value only with a rebuild of all users.
 */
public class Constants {
	
	// config parameters
	public static final String SHARED_PREFERENCE_NAME = "NetEasePushService";
	public static final String DOMAIN = "NETEASE_DOMAIN";

	/**
	 * ConfigManager writes the host and port to preferences under these key names, overriding any
	 * meta-data entry with the same name.
	 */
	public static final String NETEASE_HOST = "NETEASE_POMELO_HOST";
	public static final String NETEASE_PORT = "NETEASE_POMELO_PORT";

	/**
	 * ConfigManager reads both keys from config.properties and then stores them in preferences
	 * under the same names.
	 */
	public static final String SDK_VERSION = "NETEASE_SDK_VERSION";
	public static final String SDK_KEY = "NETEASE_SDK_KEY";
	
    /**
     * The stored key strings differ from the constant names, so search by the string value when
     * tracing stored data.
     */
    public static final String LAST_RECEIVED_MESSAGE_BROADCAST_TIMESTAMP  = "LAST_RECEIVED_MESSAGE_TIMESTAMP";
    public static final String LAST_RECEIVED_MESSAGE_ATTACHMENT_TIMESTAMP = "LAST_ATTACHMENT_MESSAGE_TIMESTAMP";

	public static final String SYS_TOPIC_HEADER = "/sys";
	
	// local service file 
	public static final String SERVER_IP_KEY = "serverIP";
	
	/**
	 * FileUtil.getDataPath creates this folder under the external storage root. It Base64-encodes
	 * the file names below before use, so on disk they do not appear as written here.
	 */
	public static final String NETEASE_DIR = "netease_pushservice";
	public static final String BROADCAST_TIMESTAMP_FILE = "broadcast_timestamp.dat";
	public static final String USER_TIMESTAMP_FILE = "user_timestamp.dat";
	public static final String REGISTER_DOMAIN_FILE = "register_domain.dat";
	public static final String UNINSTALL_FILE = "uninstall.dat";
	public static final String LOCAL_IP_FILE = "local_ip.dat";
	
	
	// Mqtt parameters
	public static final String TOPIC_SEPERATOR = "/";
	
	// version
	public static final String VERSION = "_G5";
	
	// system version
	public static final String SYSTEM_VERSION = "_S5";
	
	// start
	public static final String SERVICE_START_ACTION = "com.netease.pomelo.startservice" + VERSION;
	
	// add package 
	public static final String PACKAGE_ADD_ACTION = "android.intent.action.PACKAGE_ADDED";
	
	// remove package
	public static final String PACKAGE_REMOVE_ACTION = "android.intent.action.PACKAGE_REMOVED";
	
	// heart beat
	public static final String SERVICE_HEARTBEAT_ACTION = "com.netease.pomelo.heartbeat" + VERSION;
	
	// timeout
	public static final String SERVICE_HEARTBEAT_TIMEOUT_ACTION = "com.netease.pomelo.heartbeat.timeout" + VERSION;
	
	// reconnect
	public static final String SERVICE_RECONNECT_ACTION = "com.netease.pomelo.reconnect" + VERSION;

	// service intent
	public static final String SERVICE_INTENT_PREFIX = "netease.pomelo.push.l.messageservice_V";
	
	/**
	 * Equals SERVICE_INTENT_PREFIX followed by SERVICE_VERSION. Bumping the version means updating
	 * all three together, and likewise SERVICE_NAME with its prefix.
	 */
	public static final String SERVICE_INTENT = "netease.pomelo.push.l.messageservice_V1";
	
	/**
	 * Must stay equal to the trailing digit in SERVICE_INTENT and SERVICE_NAME.
	 */
	public static final int    SERVICE_VERSION = 1;
	
	public static final String UNINSTALL_EXTRA = "pomelo_uninstall";
	
	// log extra
	public static final String LOG_EXTRA = "logLevel";
	
	// ack message
	public static final String ACK_MESSAGE_DOMAIN_EXTRA = "pomelo_ack_domain";
	public static final String ACK_MESSAGE_EXTRA = "pomelo_ack_message";

	
	// thread
	public static final String THREAD_NAME = "ServiceConnection";
	
	// has larger service extra
	public static final String HAS_LARGER_SERVICE_EXTRA = "pomelo_has_service";
	
	public static final int ANDROID_SERVICE_RESTART_VERSION = 4;
	
	// service name prefix
	public static final String SERVICE_NAME_PREFIX = "com.netease.pushservice.core.PushLMessageService_V";
	
	// service name
	public static final String SERVICE_NAME = "com.netease.pushservice.core.PushLMessageService_V1";
	
	// properties file parameters
	public static final String CODE_PROPERTIES ="/com/netease/pushservice/configuration/code.properties";
	/**
	 * Both paths start with a slash, so ConfigManager's getResourceAsStream resolves them from the
	 * classpath root.
	 */
	public static final String CONFIG_PROPERTIES = "/com/netease/pushservice/configuration/config.properties";
	/**
	 * ConfigManager.getProperty returns this for a missing key. A stored value equal to this
	 * string cannot be told apart from absence.
	 */
	public static final String CONFIG_NOT_EXIST = "value not exist.";
	
	
	// reconnect message parameters
	public static final String RECONNECT_MESSAGE_EXTRA = "pomelo_reconnect_message";
	public static final String RECONNECT_DOMAIN_EXTRA = "pomelo_reconnect_domain";
	public static final String RECONNECT_ACTION = "com.netease.pomelo.pushservice.reconnect";
	

	// preferences names
	public static final String STORE_TIME_PREFIX = "com.netase.pomelo.timestamp" + VERSION;
	/**
	 * These prefixes include VERSION, so changing either string changes the preference names and
	 * earlier stored values are no longer found.
	 */
	public static final String STORE_SIG_PREFIX = "com.netase.pomelo.signature" +VERSION;
	

	// cancle bind action
	public static final String SERVICE_CANCLE_BIND_MESSAGE = "com.netease.pomelo.cancle_bind" + VERSION;

	// Qos level
	public static final int QOS_LEVEL = 1;
	
	// topic length
	public static final int TOPIC_LENGTH = 2;
	
	//message queue size
	public static final int MESSAGE_QUEUE_SIZE = 100;
	
	// wait time before uninstall 3s
	public static final int UNINSTALL_WAIT_TIME = 3000;
	
	// reconnect weight
	public static final double RECONNECT_WEIGHT = 0.5;
	
	// the time to reconnect with random value when first time to reconnect 30s
	public static final int FIRST_RECONNECT_RANDOM_TIME = 30000;
	
	// the time to reconnect 1min
	public static final int RECONNECT_WAIT_TIME = 60000;

	// the long wait time 5min 
	public static final int LONG_WAIT_TIME = 300000;

	// set the time to heart beat when mobile networks 60s
	public static final int FIRST_MOBILE_HEARTBEAT_TIME = 60000;

	// set the time to heart beat when wifi networks 2min 
	public static final int FIRST_WIFI_HEARTBEAT_TIME = 2 * 60 * 1000;
	
	// max heartbeat time 10min 
	public static final int MAX_HEARTBEAT_TIME = 10 * 60 * 1000;

	/**
	 * Timeouts in milliseconds: 5000 for HTTP connect, 20000 for a heartbeat reply and 3000 for
	 * HTTP read.
	 */
	public static final int HTTP_CONNECT_TIMEOUT = 5 * 1000;
	
	public static final int HEARTBEAT_TIMEOUT = 20 * 1000;
	
	public static final int HTTP_READ_TIMEOUT = 3 * 1000;
	
	// the times for stable heartbeat
	public static final int HEARTBEAT_STABLE_TIMES = 5;
	
	// the max times to reconnect
	public static final int RECONNECT_TIMES_THRESHOLD = 5;
	
	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;
	
	/**
	 * In MQTT, a false clean-start flag asks the broker to keep the session, meaning subscriptions
	 * and queued QoS 1 messages, across disconnects.
	 */
	public static final boolean CLEAN_START = false;
	
	/**
	 * Short.MAX_VALUE is 32767 seconds, about 9.1 hours, the largest keep-alive a signed short can
	 * carry.
	 */
	public static final short KEEP_ALIVE_SECONDS = Short.MAX_VALUE;
	
	// max broadcast message number
	public static final int MAX_BROADCAST_MESSAGE_NUM = 50;
	
	
	// online host
	public static final String ONLINE_IP = "203.0.113.10";
	
	/**
	 * The one-argument ConfigManager constructor stores this host and ONLINE_PORT in preferences.
	 */
	public static final String ONLINE_HOST = "msg-gateway.example";
	
	public static final String YOUDAO = "note.youdao.com";
    
	public static final int ONLINE_PORT = 6002;
	
	public static final String HTTP_ADDRESS = "http://dns-lookup.example/dns/publicIps?domain=msg-gateway.example";
	
}
