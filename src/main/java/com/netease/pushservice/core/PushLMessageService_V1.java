/*
 * Runs a background Android service that keeps one MQTT connection to a push broker on behalf of
 * several apps, each identified by a domain, and relays traffic both ways. Apps call the bound
 * binder to register, bind accounts and send messages, and these become MQTT publishes on
 * per-domain topics. Publishes from the broker reach publishArrived, are deduplicated against a
 * bounded queue and are rebroadcast to apps as permission-protected intents. Heartbeats, heartbeat
 * timeouts and reconnect retries are one-shot AlarmManager alarms that restart this same service
 * with a marker extra, and prepareStart dispatches on that extra. Per-domain status, reconnect
 * data (users, signatures, last message times) and the heartbeat interval are shared state: losing
 * the connection resets them, and reconnecting replays them to the broker.
 */
package com.netease.pushservice.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.netease.pushservice.event.Error;
import com.netease.pushservice.utils.Constants;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the Android service and the MQTT callback target, because init registers this
 * object as the client's handler. As a result, connectionLost and publishArrived are invoked by
 * the client while intents, alarms and binder calls arrive separately, and all of them read and
 * write the same fields.
 */
public class PushLMessageService_V1 extends Service implements MqttSimpleCallback {

	private static final String LOGTAG = LogUtil
			.makeLogTag(PushLMessageService_V1.class);

	/**
	 * client is used to connect the server
	 */
	private IMqttClient client;

	/**
	 * connect broker host
	 */
	private String host;

	/**
	 * connect broker port
	 */
	private int port;

	/**
	 * client id
	 */
	private String clientId;

	/**
	 * service status
	 */
	private static final int DISCONNECTED = 0; // 断开
	/**
	 * These status values are stored per domain in serviceMap, and their numeric order matters
	 * because register() tests the range CONNECTED..REGISTER_FAILED.
	 */
	private static final int CONNECTED = 1; // 已经连接，注册中...
	private static final int REGISTER_FAILED = 2; // 注册失败
	private static final int REGISTERED = 3; // 注册成功，可以收发消息
	
	/**
	 * service status map, key is domain, value is status
	 */
	private static Hashtable<String, Integer> serviceMap = new Hashtable<String, Integer>();

	/**
	 * received message cache queue
	 */
	private ConcurrentLinkedQueue<Message> messageQueue = new ConcurrentLinkedQueue<Message>();

	/**
	 * network broadcast listener
	 */
	private NetworkConnectionIntentReceiver netReceiver;

	/**
	 * service start broadcast listener
	 */
	private ServiceStartReceiver startReceiver;

	/**
	 * flag of service started
	 */
	private boolean isStarted;

	/**
	 * flag of service stopped by a larger version service
	 */
	private boolean isStopped;

	/**
	 * flag of service prepared to start
	 */
	private boolean isPrepared;

	/**
	 * flag of service is re connected
	 */
	private boolean isReconnected;

	/**
	 * heart beat interval
	 */
	private static long heart_beat_interval = Constants.FIRST_MOBILE_HEARTBEAT_TIME;

	/**
	 * service processor cpu lock
	 */
	private  PowerManager.WakeLock wakeLock = null;
	
	/**
	 * the times the service send heart beat message normally
	 */
	private int heartbeat_times;
	
	/**
	 * reconnection data when disconnected
	 */
	private Map<String, ReconnectData> reconnectMap = null;
	
	/**
	 * flag of the specify message can be received
	 */
	private boolean canReceiveMessage;
	
	/**
	 * server ips
	 */
	private String[] storeIPs;
	
	/**
	 * Source of the host, port, SDK version and SDK key that onCreate reads.
	 */
	private SharedPreferences sharedPrefs;
	
	/**
	 * Sent inside the verify payload of every connect attempt in tryToConnect.
	 */
	private String sdkKey;
	
	
	/**
	 * Major Android release number; below ANDROID_SERVICE_RESTART_VERSION the service ignores
	 * start intents that carry none of its internal marker extras.
	 */
	private int android_version;
	
	
	/**
	 * record available domain list
	 */
	private List<String> availableDomains = null;
	/**
	 * client reconnection failed count
	 */
	private int retry;
	/**
	 * sleep time each time reconnect
	 */
	private int waitTime;
	/**
	 * refused specify message times
	 */
	private int refuseTimes;
	
	
	/**
	 * client uuid
	 */
	private String uuid;
	
	/**
	 * last receive broadcast timestamp
	 */
	private long lastReceivedBroadcastTime;
	/**
	 * last receive specify timestamp
	 */
	private long lastReceivedSpecifyTime;
	/**
	 * last receive attachment timestamp
	 */
	private long lastReceivedAttachmentTime;
	/**
	 * uninstall domain record set 
	 */
	private Set<String> uninstallSet;
	/**
	 * reconnect user cache
	 */
	private List<String> reconnectUsers = new ArrayList<String>();
	
	/**
	 * sdk version
	 */
	private String sdkVersion;
	
	/**
	 * service implements the interface
	 */
	private IMessageService.Stub mBinder = new IMessageService.Stub() {

		/**
		 * Send register message, include appKey.
		 */
		public void register(String msgId, String domain, String appKey,
				String productVersion, Map params) throws RemoteException {
			LogUtil.d(LOGTAG, "register()...");
			Integer status = getStatus(domain);

			// Sends only in the CONNECTED (1) or REGISTER_FAILED (2) state; REGISTERED (3) is
			// skipped, and a domain reaches REGISTERED only when publishArrived sees a successful
			// registerack.
			if (status >= CONNECTED && status <= REGISTER_FAILED) {
				String data = Utils.transformJSONData(MessageType.register,
						params, null, uuid, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE,
						sdkVersion, productVersion, appKey, msgId);
				send(MessageType.register, domain, data);
				LogUtil.i(LOGTAG, "send register message, domain is " + domain);
			} else if (status == DISCONNECTED)
				LogUtil.i(LOGTAG, "service is not connected.");
			else
				LogUtil.i(LOGTAG, domain + " has registered before.");
		}

		public boolean isRegistered(String domain) throws RemoteException {
			LogUtil.d(LOGTAG, "isRegistered()...");
			// Comparing through Integer.valueOf makes a domain missing from the map (null) read as
			// not registered, rather than throwing on unboxing.
			if (Integer.valueOf(REGISTERED).equals(serviceMap.get(domain))) {
				LogUtil.i(LOGTAG, domain + " is registered before.");
				return true;
			} else {
				LogUtil.i(LOGTAG, domain + " is not registered before.");
				return false;
			}
		}

		/**
		 * Send bind message, include account and productKey.
		 */
		public void bindAccount(String msgId, String account, String domain,
				String productKey, String productVersion, String signature, String nonce,
				String expireTime, boolean isLogined, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "bindAccount()...");
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
				return;
			}
			
			// look for the user last receive specify message time
			String lastReceiveTime = "0";
			// When no reconnect data exists for this account, lastReceiveTime stays "0" and that
			// is what the bind payload carries.
			if(reconnectMap != null && reconnectMap.containsKey(domain)){
				Map<String, String> userMap = reconnectMap.get(domain).getUsers();
				if(userMap != null && userMap.containsKey(account))
					lastReceiveTime = userMap.get(account);
			}
			
			// Listing the domain here lets its specify messages pass the check in publishArrived
			// even before a reconnect ack names it.
			if(availableDomains == null)
				availableDomains = new ArrayList<String>();
			availableDomains.add(domain);
			
			// Recording the account and its signature means a later reconnect2 replays this
			// binding.
			setReconnectData(domain, MessageType.bind, account, signature);
			String data = "";
			// A registered domain sends the shorter reg_bind payload; an unregistered one sends
			// bind, which also carries the device, SDK and product fields that register would have
			// sent.
			if (isRegistered(domain)) { // domain is registered
				LogUtil.i(LOGTAG, domain
						+ " is registered and is binding account: " + account);
				data = Utils.transformJSONData(MessageType.reg_bind, params,
						null, isLogined ? "yes" : "no", account, uuid, lastReceiveTime, msgId, signature,
						productKey, nonce, expireTime);
				send(MessageType.reg_bind, domain, data);
				LogUtil.i(LOGTAG, "send a reg_bind message and domain is "
						+ domain + " account is " + account);
			} else { // domain is not registered
				LogUtil.i(LOGTAG, domain
						+ " is unregister and is binding account: " + account);
				data = Utils.transformJSONData(MessageType.bind, params, null,
						uuid, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE,
						sdkVersion, productVersion, productKey, msgId, account, lastReceiveTime, signature,
						nonce, expireTime);
				send(MessageType.bind, domain, data);
				LogUtil.i(LOGTAG,
						"send a bind message and domain is " + domain
								+ " account is " + account);
			}
		}

		/**
		 * cancel bind account with domain.
		 */
		public void cancelBind(String msgId, String domain, String account)
				throws RemoteException {
			LogUtil.d(LOGTAG, "cancelBind()...");
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
				return;
			}
			String data = Utils.transformJSONData(MessageType.cancel_bind,
					null, null, account, msgId, uuid);
			// The account is not removed from reconnect data here; that happens only when a
			// successful cancel_bindack arrives in publishArrived.
			send(MessageType.cancel_bind, domain, data);
			LogUtil.i(LOGTAG, "send a cancel_bind message and domain is " + domain
					+ " account is " + account);
		}

		/**
		 * Send user message to the server.
		 */
		public void sendMessage(String msgId, String domain, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "sendMessage()...");
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
				return;
			}
			String data = Utils.transformJSONData(MessageType.ordinary, params,
					null, msgId, domain, uuid);
			send(MessageType.ordinary, domain, data);
			LogUtil.i(LOGTAG,
					"send an ordinary message and domain is " + domain);
		}

		/**
		 * report information
		 */
		public void reportInfo(String msgId, String domain, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "reportInfo()...");
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
				return;
			}
			
			String data = Utils.transformJSONData(MessageType.reportInfo,
					params, null, msgId, domain, uuid);
			send(MessageType.reportInfo, domain, data);
			LogUtil.i(LOGTAG,
					"send an report information message and domain is " + domain);
		}

		@Override
		public boolean isConnected() throws RemoteException {
			LogUtil.d(LOGTAG, "isConnected()...");
			// Same check as the service's own isConnected, exposed to bound apps.
			if(client != null && client.isConnected())
				return true;
			else
				return false;
		}
	};

	
	@Override
	public void onCreate() {
		
		sharedPrefs = getSharedPreferences("NetEasePushService", MODE_PRIVATE);
		host = sharedPrefs.getString("NETEASE_POMELO_HOST", "relay.example");
		port = sharedPrefs.getInt("NETEASE_POMELO_PORT", Constants.ONLINE_PORT);
		sdkVersion = sharedPrefs.getString("NETEASE_SDK_VERSION", "0.1.0");
		sdkKey = sharedPrefs.getString("NETEASE_SDK_KEY", "error");
		
		saveLocalIP();
		generateClientId();
		uuid = Utils.generateUUID(this); 
		
		// The default host triggers a lookup on a worker thread, and future.get blocks onCreate
		// until it ends. If the task throws, get reports ExecutionException, the task counts as
		// done and host keeps the default.
		if(host.equals("relay.example")){
			Callable<String> callable = new HttpGetResult();
			FutureTask<String> future = new FutureTask<String>(callable);   
			new Thread(future).start();
			while(!future.isDone()){
				try {
					host = future.get();
				} catch (InterruptedException e) {
					LogUtil.e(LOGTAG, "Http get request thread failed --> iterrupted exception", e);
				} catch (ExecutionException e) {
					LogUtil.e(LOGTAG, "Http get request thread failed --> excution exception", e);
				}
			}
		}
		
		// init must run before any connect, since start, send and tryToConnect all treat a null
		// client as a reason to tear the service down.
		init(host, port);
		
		try{
			// Takes the major number, so "4.4.2" gives 4; a release string that does not parse
			// falls back to 5.
			android_version = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
		}catch(Exception e){
			LogUtil.e(LOGTAG, "get android version failed --> exception", e);
			android_version = 5;
		}
		
		// On older releases onCreate starts the connection itself with the default intent, because
		// onStart and onStartCommand drop intents without a marker extra. When prepareStart
		// re-runs onCreate, isPrepared is already true, so this does not recurse.
		if(android_version < Constants.ANDROID_SERVICE_RESTART_VERSION && !isPrepared)
			prepareStart(null,1);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		LogUtil.d(LOGTAG, "onStart()...");
		// Below the restart version, a null intent (a sticky restart) or an intent without one of
		// the internal markers is ignored, since onCreate has already started the service for that
		// case.
		if(android_version < Constants.ANDROID_SERVICE_RESTART_VERSION){
			if(intent == null)
				return;
			else{
				if(!(intent.hasExtra("pomelo_uninstall") 
						|| intent.hasExtra("pomelo_ack_message") 
						|| intent.hasExtra("pomelo_reconnect_message")
						|| intent.hasExtra("com.netease.pomelo.cancle_bind_G5") 
						|| intent.hasExtra("com.netease.pomelo.heartbeat_G5") 
						|| intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G5") 
						|| intent.hasExtra("com.netease.pomelo.reconnect_G5") 
				))
					return;
			}
		} 
		prepareStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(LOGTAG, "onStartCommand()...");
		// Applies the same filter as onStart; START_STICKY asks the system to recreate the service
		// after it is killed.
		if(android_version < Constants.ANDROID_SERVICE_RESTART_VERSION){
			if(intent == null)
				return START_STICKY;
			else{
				if(!(intent.hasExtra("pomelo_uninstall") 
						|| intent.hasExtra("pomelo_ack_message") 
						|| intent.hasExtra("pomelo_reconnect_message")
						|| intent.hasExtra("com.netease.pomelo.cancle_bind_G5") 
						|| intent.hasExtra("com.netease.pomelo.heartbeat_G5") 
						|| intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G5") 
						|| intent.hasExtra("com.netease.pomelo.reconnect_G5") 
				))
					return START_STICKY;
			}
		}
		prepareStart(intent, startId);
		return START_STICKY;
	}
	
	private void prepareStart(Intent intent, int startId){
		LogUtil.d(LOGTAG, "prepareStart()...");
		
		// Set first so that a nested onCreate from the isStopped branch does not call prepareStart
		// again.
		isPrepared = true;
		
		// A null intent, as from a sticky restart or the call in onCreate, is replaced by a
		// service intent with no extras, which falls through to the connect logic at the bottom.
		if(intent == null)
			intent = getIntent();
		
		// Registered once per start; disconnectFromBroker clears it so that a later start
		// registers it again.
		if(startReceiver == null){
			LogUtil.i(LOGTAG, "register start service listener.");
			startReceiver = new ServiceStartReceiver();
			registerReceiver(startReceiver, new IntentFilter("com.netease.pomelo.startservice_G5"));
		}
		
		// whether debug messages are displayed
		if(intent.hasExtra("logLevel"))
			LogUtil.setLevel(intent.getIntExtra("logLevel", Log.DEBUG));
		
		// whether has service which has larger version in current device
		if(intent.hasExtra("pomelo_has_service") && !isStarted){
			// Only a service that has not started yet yields here to a larger version; a running
			// one is stopped instead by ServiceStartReceiver.
			LogUtil.d(LOGTAG, "device has another larger version service, no need this service");
			onDestroy();
			stopSelf();
			return;
		}
		
		// set uninstall data and save to the local memory
		if(intent.hasExtra("pomelo_uninstall")){
			// No return follows this block, so the same intent can go on to the start logic below.
			// The domain is appended to uninstall.dat and stays there until an uninstallack
			// deletes the file.
			LogUtil.d(LOGTAG, "receive uninstall message");
			String domain = intent.getStringExtra("pomelo_uninstall");
			setReconnectData(domain, MessageType.uninstall, null, null);
			FileUtil.writeValue("uninstall.dat", domain);
		}
		
		// resend specify message to other businesses
		if(intent.hasExtra("pomelo_ack_domain") && intent.hasExtra("pomelo_ack_message")){
			// Apps hand a specify message back through this extra; ackMessage then queues it for
			// deduplication, acks it to the broker and records its timestamp.
			LogUtil.d(LOGTAG, "receive ack message extra");
			String domain = intent.getStringExtra("pomelo_ack_domain");
			String message = intent.getStringExtra("pomelo_ack_message");
			ackMessage(domain, message);
			return;
		}
		
		// receive reconnect message from other businesses when network is ok
		if(intent.hasExtra("pomelo_reconnect_message") && intent.hasExtra("pomelo_reconnect_domain")){
			LogUtil.d(LOGTAG, "receive reconnect message");
			// Apps answer the reconnect broadcast from tryToConnect with their saved data, which
			// is merged into reconnectMap and forwarded unchanged as reconnect2.
			transformDataToReconnectMap(intent.getStringExtra("pomelo_reconnect_domain"),intent.getStringExtra("pomelo_reconnect_message"));
			send(MessageType.reconnect2, null, intent.getStringExtra("pomelo_reconnect_message"));
			return;
		}
		
		// cancel bind by other businesses
		if(intent.hasExtra("com.netease.pomelo.cancle_bind_G5")){
			LogUtil.d(LOGTAG, "receive cancel bind message");
			// Expects "domain:account" and ignores a value without ':'. Going through the bind
			// case empties the account's signature and keeps its user entry, adding it with time
			// "0" if absent.
			String info = intent.getStringExtra("com.netease.pomelo.cancle_bind_G5");
			if(!info.contains(":"))
				return;
			setReconnectData(info.split(":")[0], MessageType.bind, info.split(":")[1], "");
			return;
		}
		
		
		// heart beat runnable
		if(intent.hasExtra("com.netease.pomelo.heartbeat_G5")){
			// Alarm-driven heartbeat, run off the main thread because send is synchronized and
			// publishes over the network.
			LogUtil.d(LOGTAG, "Heartbeat receiver is running...");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					sendHeartBeat();
				}
			}).start();
			
			return;
		}
		
		// heart beat timeout receiver
		if(intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G5")){
			// This fires only if no pong cancelled the timeout alarm in time. The connection is
			// torn down on a worker thread while a reconnect alarm is scheduled at once;
			// isReconnected ensures that only one path schedules it.
			LogUtil.d(LOGTAG, "Heartbeat timeout task is running...");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					doConnectionLostWork();
				}
			}).start();
			if(!isReconnected){
				LogUtil.d(LOGTAG, "heart beat is timeout and try to reconnect");
				isReconnected = true;
				tryToReconnect() ;
			}
			
			return;
		}
		
		// reconnect runnable
		if(intent.hasExtra("com.netease.pomelo.reconnect_G5")){
			LogUtil.d(LOGTAG, "Reconnect time receiver is running...");
			// retry is counted before connecting, so if tryToConnect fails and calls
			// tryToReconnect, the next wait is longer; a successful tryToConnect resets retry to
			// 0.
			retry++;
			
			if(!isConnected()){
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						LogUtil.i(LOGTAG, "try to connect.");
						tryToConnect();
					}
				}).start();
			}
			return;
		}
		
		// isStopped is set by ServiceStartReceiver after it tore the service down, so onCreate
		// rebuilds the client before connecting.
		if(isStopped){
			isStopped = false;
			onCreate();
			connect(intent, startId);
			isStarted = true;
			return;
		}
		
		if(!isStarted){
			// When a newer service version exists on the device, this one does not connect.
			if(Utils.getServiceVersion(this) > Constants.SERVICE_VERSION){
				return;
			}
			connect(intent, startId);
			isStarted = true;
		}
	}
	
	/**
	 * get service status
	 * 0 --- connection is disconnected
	 * 1 --- service is connected and not registered
	 * 2 --- service register failed
	 * 3 --- service has registered
	 * @param domain
	 * @return status
	 */
	private Integer getStatus(String domain){
		LogUtil.d(LOGTAG, "getStatus()...");
		// A stored DISCONNECTED is promoted to CONNECTED when the client is connected, and an
		// unknown domain is inserted as CONNECTED or DISCONNECTED. For example, a new domain while
		// connected returns 1 and stores 1; serviceMap.clear() in doConnectionLostWork makes every
		// domain new again.
		Integer status = DISCONNECTED;
		if(serviceMap.containsKey(domain)){
			status = serviceMap.get(domain);
			if (status == DISCONNECTED){
				if(isConnected()){
					status = CONNECTED;
					serviceMap.put(domain, status);
				}
			}
		}
		else{
			if(isConnected()){
				status = CONNECTED;
			}
			serviceMap.put(domain, status);
		}
		return status;
	}

	/**
	 * get intent
	 * 
	 * @return
	 */
	public static Intent getIntent() {
		LogUtil.d(LOGTAG, "getIntent()...");
		// setAlarm and cancelAlarm use the same action, so alarm intents and this default intent
		// both address this service.
		return new Intent("netease.pomelo.push.l.messageservice_V1");
	}

	/**
	 * connection lost code 500 --- network is unavailable,
	 * 510 --- connection is lost
	 */
	@Override
	public void connectionLost() throws Exception {
		// Without a network the service only reports the loss and waits for
		// NetworkConnectionIntentReceiver. With a network but no connection, it resets state,
		// reports the server as unavailable and schedules one reconnect.
		LogUtil.d(LOGTAG, "connectionLost()...");
		if(!isNetworkOpened()){
			LogUtil.i(LOGTAG, "network is not available now, service will wait.");
			broadcastSystemInfo(MessageType.service_disconnect, Error.SERVICE_LOST_NETWORK_UNAVAILABLE);
		}
			
		else{
			if(!isConnected()){
				doConnectionLostWork();
				broadcastSystemInfo(MessageType.service_disconnect, Error.SERVICE_LOST_SERVER_UNAVAILABLE);
				if(!isReconnected){
					LogUtil.d(LOGTAG, "connection is lost and try to reconnect");
					isReconnected = true;
					tryToReconnect() ;
				}
			}
		}
	}

	/**
	 * server publish data arrived callback
	 * 
	 * Assemble broadcast message and send to the businesses system.
	 * 
	 * The system messages: reconnect2_ack registerack bindack cancel_bindack
	 * reportInfoack uninstallack 
	 * 
	 * The messages which need to ack: specify should add extra for message ack.
	 * 
	 * The server messages: broadcast specify attachment
	 */
	@Override
	public void publishArrived(String topic, byte[] payloadbytes, int qos,
			boolean retained) {
		LogUtil.d(LOGTAG, "publishArrived()...");
		// The payload is decoded with the platform default charset.
		String messageBody = new String(payloadbytes);
		LogUtil.d(LOGTAG, "topic : " + topic + " message: " + messageBody);
		// Topics without '/' are system topics such as pong; all others must have the form
		// "domain/type".
		if (!topic.contains("/")) { // system topic without domain
			// MessageType.valueOf throws IllegalArgumentException for a topic that is not a
			// MessageType name.
			MessageType kind = MessageType.valueOf(topic);
			switch (kind) {
			case reconnect2_ack:
				// Any domains listed in the ack are added to availableDomains before the code is
				// checked.
				getDomains(messageBody);
				// With code 400 the body carries a users list of "domain:user" entries. Each user
				// is dropped from reconnect data and announced to its domain as cancel_bindack
				// with the _S5 suffix.
				if(isSuccess(messageBody, 400)){
					String failedUsers = "";
					Map<String, List<String>> users = getFailedUsers(messageBody);
					Iterator<String> it = users.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						if(users.containsKey(key)){
							
							// For this one hard-coded domain, failed users that were earlier
							// replayed with a signature (reconnectUsers) are also joined with ';'
							// and sent as a single failedUsers broadcast. For example, failed
							// users [a, b] that were both replayed give "a;b".
							if(key.equals("note.youdao.com")){
								List<String> list = users.get(key);
								for(int i = 0 ; i < list.size(); i++){
									if(reconnectUsers.contains(list.get(i))){
										failedUsers += list.get(i);
										if(i != list.size() - 1)
											failedUsers += ";";
									}
								}
								reconnectUsers.clear();
							}
							
							for(String user : users.get(key)){
								setReconnectData(key, MessageType.cancel_bindack, user, null);
								broadcastServiceMessage(key,MessageType.cancel_bindack.toString(), key + ":" +user,"_S5");
							}
						}
					}
					
					if(!failedUsers.equals(""))
						broadcastServiceMessage("note.youdao.com","failedUsers", failedUsers,"_G5");
				}
				break;
			case uninstallack:
				LogUtil.d(LOGTAG, "it is a uninstallack message.");
				FileUtil.deleteFile("uninstall.dat");
				break;
			case pong:
				LogUtil.d(LOGTAG, "it is a heartbeat ack message");
				// A pong cancels the pending timeout alarm (request code 1), so the
				// heartbeat.timeout branch of prepareStart does not run for this beat.
				cancelAlarm("com.netease.pomelo.heartbeat.timeout_G5", 1);
				break;
			default:
			}
		} else { // service Topic and domain topic
			String[] topic_info = topic.split("/");
			// A topic with more than one '/' is dropped.
			if (topic_info.length != 2) {
				LogUtil.i(LOGTAG, "message arrived is missing information.");
				return;
			}

			String domain = topic_info[0];
			String type = topic_info[1];

			LogUtil.d(LOGTAG, "domain: " + domain + " type: " + type);

			MessageType msgType = MessageType.valueOf(type);
			LogUtil.d(LOGTAG, "it is a " + msgType + " message.");
			switch (msgType) {
			case registerack:
			case cancel_bindack:
				// This case has no break, so after updating status, registerack and cancel_bindack
				// fall through and are broadcast to the domain just like bindack.
				if (isSuccess(messageBody, Error.SUCCESS)) {
					if(msgType == MessageType.registerack)
						serviceMap.put(domain, REGISTERED);
					else if(msgType == MessageType.cancel_bindack){
						String user = extractUser(messageBody);
						setReconnectData(domain, MessageType.cancel_bindack, user, null);
						broadcastServiceMessage(domain,MessageType.cancel_bindack.toString(), domain + ":" +user,"_S5");
					}
					
				} else {
					if(msgType == MessageType.registerack)
						serviceMap.put(domain, REGISTER_FAILED);				
				}
			case bindack:
			case reportInfoack:
				broadcastReceivedMessage(msgType, domain, topic, messageBody);
				break;
			case broadcast:
			case specify:
			case attachment:
				JSONArray dataArray = null;
				if (msgType != MessageType.specify) {
					dataArray = addReceivedMessageToStore(topic, messageBody,
							false);
				} else {
					// Specify messages are accepted only for domains in availableDomains, or once
					// canReceiveMessage is set. After the third refusal (refuseTimes reaching 3)
					// every domain is let through, and because refuseTimes is not reset elsewhere,
					// refusals count across connections.
					if (!canReceiveMessage && (availableDomains == null || !availableDomains.contains(domain))) {
						LogUtil.d(LOGTAG,"domain is not verified, cannot receive message.");
						refuseTimes++;
						if(refuseTimes == 3)
							canReceiveMessage = true;
						return;
					}
					// Passing ifAdd as true keeps specify messages out of the dedup queue here;
					// they enter it only when the app hands them back through ackMessage.
					dataArray = addReceivedMessageToStore(topic, messageBody,
							true);
				}

				// An empty array means every message was a duplicate or the payload did not parse,
				// so nothing is broadcast.
				if (dataArray.length() != 0)
					broadcastReceivedMessage(msgType, domain, topic,
							dataArray.toString());

				break;
			default:
				LogUtil.i(LOGTAG, "the message is error format.");
			}
		}
	}

	private boolean isSuccess(String message, int standard) {
		LogUtil.d(LOGTAG, "isSuccess()...");
		// A missing or malformed code leaves 0, so the check fails unless standard is 0.
		int code = 0;
		try {
			JSONObject data = new JSONObject(message);
			code = data.getInt("code");
		} catch (JSONException e) {
			LogUtil.d(LOGTAG, "get message code failed --> JSON exception", e);
		}

		if (code == standard)
			return true;
		else
			return false;
	}

	private void getDomains(String message) {
		LogUtil.d(LOGTAG, "getDomains()...");
		
		// Entries from successive acks accumulate without duplicate filtering, and tryToConnect
		// resets the list to null before each connect. For example, domains "a;b" adds a and b.
		if(availableDomains == null)
			availableDomains = new ArrayList<String>();
		
		try {
			JSONObject data = new JSONObject(message);
			String domains = data.getString("domains");
			
			if(domains == null || domains.equals(""))
				return;
			
			if(domains.contains(";")){
				for(String availableDomain : domains.split(";"))
					availableDomains.add(availableDomain);
			}else
				availableDomains.add(domains);
				
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "get message domains failed --> JSON exception", e);
		}
	}
	
	private Map<String, List<String>> getFailedUsers(String message) {
		LogUtil.d(LOGTAG, "getFailedUsers()...");
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		try {
			JSONObject data = new JSONObject(message);
			String users = data.getString("users");
			
			if(users == null || users.equals(""))
				return map;
			
			// Groups "domain:user" pairs by domain; for example "d1:u1;d1:u2;d2:u3" gives {d1=[u1,
			// u2], d2=[u3]}.
			for(String entry : users.split(";")){
				String domain = entry.split(":")[0];
				String user = entry.split(":")[1];
				
				List<String> list;
				
				if(!map.containsKey(domain)){
					list = new ArrayList<String>();
				}else{
					list = map.get(domain);
				}
				list.add(user);
				
				map.put(domain, list);
			}
			
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "get message domains failed --> JSON exception", e);
		}
		return map;
	}
	
	private String extractUser(String message) {
		LogUtil.d(LOGTAG, "extractUser()...");
		String user = null;
		try {
			JSONObject data = new JSONObject(message);
			user = data.getString("user");
		} catch (JSONException e) {
			LogUtil.d(LOGTAG, "get message user failed --> JSON exception", e);
		}
		return user;
	}

	/**
	 * init client
	 * @param host
	 * @param port
	 */
	
	private void init(String host, int port) {
		String mqttBroker = "tcp://" + host + "@" + port;
		try {
			client = MqttClient.createMqttClient(mqttBroker, null);
			client.registerSimpleHandler(this);
		} catch (MqttException e) {
			client = null;
			LogUtil.e(LOGTAG, "create client failed --> mqtt exception", e);
		}
	}

	/**
	 * connect to the server
	 */
	private void connect(final Intent intent, final int startId) {
		// start runs on its own named thread so that the blocking connect stays off the caller's
		// thread.
		LogUtil.d(LOGTAG, "connect()...");
		LogUtil.d(LOGTAG, "client is connect to host: " + host + ", port: "
				+ port);
		(new Thread(new Runnable() {
			public void run() {
				LogUtil.i(LOGTAG, "start to connect the server.");
				start(intent, startId);
			}
		}, "ServiceConnection")).start();
	}

	/**
	 * Synchronized together with send, so connecting and publishing do not interleave. The
	 * startservice broadcast makes every registered ServiceStartReceiver, this one's included,
	 * re-check for a larger version. Without a network, the connectivity receiver registered below
	 * triggers the connect later.
	 */
	synchronized void start(final Intent intent, int startId) {
		LogUtil.d(LOGTAG, "start()...");
		if(client == null){
			LogUtil.i(LOGTAG, "client is null, stop service.");
			onDestroy();
			stopSelf();
			return;
		}
		broadcastServiceAction("com.netease.pomelo.startservice_G5");
		if(isNetworkOpened())
			tryToConnect();
		if (netReceiver == null) {
			LogUtil.i(LOGTAG, "register network listener.");
			netReceiver = new NetworkConnectionIntentReceiver();
			registerReceiver(netReceiver, new IntentFilter (
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	/**
	 * broadcast restart action to other businesses
	 * @param action
	 */
	private void broadcastServiceAction(String action){
		LogUtil.d(LOGTAG, "broadcastServiceAction()...");
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		sendBroadcast(broadcastIntent);
	}
	

	/**
	 * send a message to the server by mqtt protocol
	 * @param type
	 * 				MessageType
	 * @param domain
	 * @param msg
	 */
	synchronized void send(MessageType type, String domain, String msg) {
		LogUtil.d(LOGTAG, "send()...");
		// A null domain publishes on the bare type name (ping, reconnect2, uninstall); otherwise
		// Utils.transformTopic builds the per-domain topic.
		String topic;
		if (domain == null)
			topic = type.toString();
		else
			topic = Utils.transformTopic(type, domain);

		LogUtil.d(LOGTAG, "send topic: " + topic + " domain: " + domain
				+ " message : " + msg);
		
		try {
			// A null client tears the service down without reporting a send failure to apps.
			if (client == null) {
				onDestroy();
				return;
			}
			acquireWakeLock();
			client.publish(topic, msg.getBytes(), Constants.QOS_LEVEL, false);
			
		} catch (MqttNotConnectedException e) {
			// Each failure is reported to apps as service_send_failed, with an error code chosen
			// by the kind of exception.
			LogUtil.e(LOGTAG, "send message failed --> connection is broken ", e);
			broadcastSystemInfo(MessageType.service_send_failed, Error.SERVICE_SEND_UNCONNECTED);
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "send message failed --> persistence exception ", e);
			broadcastSystemInfo(MessageType.service_send_failed, Error.SERVICE_SEND_INNER);
		} catch (IllegalArgumentException e) {
			LogUtil.e(LOGTAG, "send message failed --> illegalArgument exception ", e);
			broadcastSystemInfo(MessageType.service_send_failed, Error.SERVICE_SEND_ILLEAGAL_ARGUMENTS);
		} catch (MqttException e) {
			LogUtil.e(LOGTAG, "send message failed --> mqtt exception ", e);
			broadcastSystemInfo(MessageType.service_send_failed, Error.SERVICE_SEND_COMMUNICATION);
		}
		finally{
			releaseWakeLock();
		}
	}

	/**
	 * broadcast message or system message to other businesses
	 * @param type
	 * 				MessageType
	 * @param domain
	 * @param topic
	 * @param message
	 */
	private void broadcastReceivedMessage(MessageType type, String domain,
			String topic, String message) {
		LogUtil.d(LOGTAG, "broadcastReceivedMessage()...");
		switch (type) {
		case registerack:
		case bindack:
		case cancel_bindack:
		case reportInfoack:
			// Acks go to the action domain + "/sys" + "_G5", with the full topic as the topic
			// extra.
			broadcastServiceMessage(domain + "/sys", topic, message,"_G5");
			break;
		case broadcast:
		case specify:
		case attachment:
			JSONArray data = null;
			try {
			data = new JSONArray(message);
			// Only the last element's timestamp is used. For broadcast and attachment it advances
			// the reconnect mark and is announced with the _S5 suffix.
			JSONObject msg = data.getJSONObject(data.length() - 1);
			if(type == MessageType.broadcast){
				lastReceivedBroadcastTime = msg.getLong("timestamp");
				setReconnectData(domain, MessageType.broadcast, null, String.valueOf(lastReceivedBroadcastTime));
				broadcastServiceMessage(domain, MessageType.broadcast.toString(), String.valueOf(lastReceivedBroadcastTime),"_S5");
			} else if(type == MessageType.attachment){
				lastReceivedAttachmentTime = msg.getLong("timestamp");
				setReconnectData(domain, MessageType.attachment, null, String.valueOf(lastReceivedAttachmentTime));
				broadcastServiceMessage(domain, MessageType.attachment.toString(), String.valueOf(lastReceivedAttachmentTime),"_S5");
			}
			
			
			} catch (JSONException e) {
				LogUtil.e(LOGTAG, "new JSONObject failed --> JSON exception ", e);
			}
			
			// Specify messages are only broadcast here, and their timestamp is recorded in
			// ackMessage once the app hands them back. If parsing failed, data is null and
			// broadcastMessage sends nothing.
			broadcastMessage(domain, topic, data);
			break;
		default:
			LogUtil.e(LOGTAG, "broadcast message is error format --> Message is error.");
			return;
		}
	}
	
	private void broadcastMessage(String domain, String topic, JSONArray data){
		if (data != null) {
			// Large arrays are split into chunks of MAX_BROADCAST_MESSAGE_NUM, one broadcast each;
			// for example, 25 messages with a limit of 10 go out as 10, 10 and 5.
			if (data.length() > Constants.MAX_BROADCAST_MESSAGE_NUM) {
				int count = data.length();
				int index = 0;
				while (index < count) {
					JSONArray tmpArray = new JSONArray();
					for (int i = 0; i < Constants.MAX_BROADCAST_MESSAGE_NUM; i++) {
						if (index + i >= count)
							break;
						try {
							tmpArray.put(data.get(index + i));
						} catch (JSONException e) {
							LogUtil.e(LOGTAG, "get message failed --> JSON exception.",e);
						}
					}
					index += Constants.MAX_BROADCAST_MESSAGE_NUM;
					broadcastServiceMessage(domain, topic, tmpArray.toString(), "_G5");
				}
			} else
				broadcastServiceMessage(domain, topic, data.toString(), "_G5");
		}
	}

	/**
	 * Check connection status
	 * @return true:connected
	 *        false:disconnected
	 */
	protected boolean isConnected() {
		LogUtil.d(LOGTAG, "isConnected()...");
		if (client != null && client.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check network status
	 * @return network status
	 */
	private boolean isNetworkOpened() {

		LogUtil.d(LOGTAG, "isNetworkOpened()...");
		try {
			// Any exception, such as a missing permission, counts as no network.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() == null
					|| !cm.getActiveNetworkInfo().isAvailable()
					|| !cm.getActiveNetworkInfo().isConnected()) {
				LogUtil.d(LOGTAG, "network is unavailable.");
				return false;
			} else {
				LogUtil.d(LOGTAG, "network is available.");
				return true;
			}
		} catch (Throwable th) {
			return false;
		}
	}

	/**
	 * try to connect to the server when network is available
	 * @return
	 */
	private boolean tryToConnect() {
		LogUtil.d(LOGTAG, "tryToConnect()...");
		try{
			
			// The verify payload built from sdkKey travels with the connect call alongside the
			// verify topic name.
			String verify = Utils.transformJSONData(MessageType.verify, null, null, sdkKey, String
					.valueOf(6002));
			if (client == null){
				onDestroy();
				stopSelf();
				return false;
			}
			acquireWakeLock();
			// Cleared before connecting so that specify messages are refused until a reconnect ack
			// lists domains, unless reconnect data exists, in which case the flag is set to true
			// below.
			canReceiveMessage = false;
			availableDomains = null;
			client.connect(clientId, Constants.CLEAN_START, Constants.KEEP_ALIVE_SECONDS,
					MessageType.verify.toString(), Constants.QOS_LEVEL, verify, false);
	
			// The first heartbeat is scheduled only after connect returns without an exception.
			setAlarm("com.netease.pomelo.heartbeat_G5", 0, heart_beat_interval);
	
			isReconnected = false;
			retry = 0;
			
			// With no reconnect data in memory, such as in a fresh process, apps are asked by
			// broadcast to send theirs back, and the answers arrive as pomelo_reconnect_message.
			// Otherwise the stored data is replayed directly as reconnect2.
			if (reconnectMap == null)
				broadcastServiceMessage("com.netease.pomelo.pushservice.reconnect",MessageType.reconnect.toString(), "", "_S5");
			else {
				canReceiveMessage = true;
				String value = getReconnectData();
				send(MessageType.reconnect2, null, value);
			}
			
			// Domains uninstalled while offline are reported now. The file is deleted only on
			// uninstallack, so they are resent after every connect until then.
			if(FileUtil.dataFileExists("uninstall.dat")){
				uninstallSet = FileUtil.getValues("uninstall.dat");
				sendUninstallMessage();
			}
			
			broadcastSystemInfo(MessageType.service_connect, Error.SUCCESS);
		}catch (MqttException e) {
			// A failed connect resets state and schedules the next attempt; retry was already
			// incremented by the reconnect alarm, so the waits grow.
			LogUtil.e(LOGTAG, "connect to the server failed --> mqtt exception ", e);
			broadcastSystemInfo(MessageType.service_connect_failed, Error.SERVICE_CONNECT_SERVER_UNAVAILABLE);
			doConnectionLostWork();
			tryToReconnect();
			return false;
			
		}
		finally{
			releaseWakeLock();
		}
		
		return true;
	}

	/**
	 * try to reconnect to the server
	 */
	private void tryToReconnect() {
		
		LogUtil.d(LOGTAG, "tryToReconnect()...");
		// The first attempt uses Utils.randomWaitTime(FIRST_RECONNECT_RANDOM_TIME). While retry is
		// at or below RECONNECT_TIMES_THRESHOLD, retry 3 uses randomWaitTime(3 *
		// RECONNECT_WAIT_TIME); above the threshold the wait is the fixed LONG_WAIT_TIME. The
		// alarm restarts the service with the reconnect marker, which increments retry and calls
		// tryToConnect.
		if(retry == 0){
			waitTime = Utils.randomWaitTime(Constants.FIRST_RECONNECT_RANDOM_TIME);
			LogUtil.d(LOGTAG, "first time to reconnect and sleep " + waitTime + "ms");
		}else {
			LogUtil.d(LOGTAG, "now it has retried " + retry + " times to connect to the server");
			if(retry <= Constants.RECONNECT_TIMES_THRESHOLD)
				waitTime = Utils.randomWaitTime(retry * Constants.RECONNECT_WAIT_TIME);
			if(retry > Constants.RECONNECT_TIMES_THRESHOLD)
				waitTime = Constants.LONG_WAIT_TIME;
			LogUtil.d(LOGTAG, "now wait " + waitTime + "ms");
		}
		
		setAlarm("com.netease.pomelo.reconnect_G5", 2, waitTime);
	}


	/**
	 * Generate client id of the MQTT.
	 */
	private void generateClientId() {
		LogUtil.d(LOGTAG, "generateClientId()...");
		if (clientId == null) {
			// The id is the millisecond time followed by the device id, cut to
			// MAX_MQTT_CLIENTID_LENGTH characters; because the time comes first, truncation
			// removes the end of the device id. It is generated once per object, so a re-run of
			// onCreate keeps it.
			String time = new Date().getTime() + "";
			String android_id = Settings.System.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			clientId = time + android_id;
			// clientId.getBytes().length must be smaller than 23
			if (clientId.length() > Constants.MAX_MQTT_CLIENTID_LENGTH) {
				clientId = clientId.substring(0, Constants.MAX_MQTT_CLIENTID_LENGTH);
			}
			LogUtil.i(LOGTAG, "client id is: " + clientId);
		}
	}

	/**
	 * Add received message to cache queue for ack
	 * @param topic
	 * @param msgs
	 * @param ifAdd
	 * @return
	 */
	private JSONArray addReceivedMessageToStore(String topic,
			String msgs, boolean ifAdd) {
		LogUtil.d(LOGTAG, "addReceivedMessageToStore()...");
		JSONArray rs = new JSONArray();
		try {
			JSONArray array = new JSONArray(msgs);

			for (int i = 0; i < array.length(); i++) {
				JSONObject data = array.getJSONObject(i);
				Message msg = new Message(topic, data);

				// Duplicates are detected through Message's equality. The queue is a bounded
				// window that drops its oldest entry when above MESSAGE_QUEUE_SIZE, so a repeat
				// arriving after its original was dropped is delivered again.
				boolean flag = messageQueue.contains(msg);
				if (flag)
					LogUtil.d(LOGTAG, "message is duplicated and will be threw away.");
				// limit the queue size
				if (messageQueue.size() > Constants.MESSAGE_QUEUE_SIZE) {
					messageQueue.poll();
				}

				if (!flag) {
					if (!ifAdd) {
						LogUtil.d(LOGTAG, "it is not a specify message, so add into cache queue.");
						messageQueue.add(msg);
					}
					// The result holds the content (getMsg) of each new message, whether or not it
					// was queued.
					rs.put(msg.getMsg());
					LogUtil.i(LOGTAG, "add message to cache queue and prepare to broadcast. Right now the queue size is " + messageQueue.size());
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "new JSONArray failed --> JSON exception", e);
		}
		return rs;
	}

	/**
	 * Disconnect the network when the service destroys
	 */
	private void disconnectFromBroker() {

		LogUtil.d(LOGTAG, "disconnectFromBroker()...");
		// Receivers are unregistered first so that network changes cannot trigger a reconnect
		// during teardown.
		try {
			if (netReceiver != null) {
				LogUtil.i(LOGTAG, "unregister NetworkConnectionIntentReceiver.");
				unregisterReceiver(netReceiver);
				netReceiver = null;
			}
			if(startReceiver != null){
				LogUtil.i(LOGTAG, "unregister ServiceStartReceiver.");
				unregisterReceiver(startReceiver);
				startReceiver = null;
			}
			
		} catch (Exception ex) {
			LogUtil.e(LOGTAG, "unregister failed", ex);
		}
		try {
			if (client != null) {
				LogUtil.i(LOGTAG, "disconnect from server.");
				client.disconnect();
			}
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "disconnect failed --> persistence exception", e);
		} finally {
			// The client and flags are cleared even when disconnect failed. Later calls then see a
			// null client: start, send and tryToConnect tear the service down, and only the
			// isStopped branch of prepareStart recreates the client through onCreate.
			client = null;
			isStarted = false;
			isPrepared = false;
		}
	}
	
	private void sendUninstallMessage(){
		LogUtil.d(LOGTAG, "sendUninstallMessage()...");
		
		if(uninstallSet == null || uninstallSet.size() <= 0)
			return;
		
		// Domains are removed from serviceMap before sending, so they read as unknown afterwards.
		// uninstallSet is cleared, while uninstall.dat keeps the record until uninstallack.
		String sendMsg = Utils.transformJSONData(MessageType.uninstall, null, uninstallSet, uuid);
		for(String domainName : uninstallSet){
			serviceMap.remove(domainName);
		}
		send(MessageType.uninstall, null, sendMsg);
		uninstallSet = null;
	}

	/**
	 * broadcast message to other businesses system that hold the receive permission
	 * @param action
	 * @param topic
	 * 				message type
	 * @param message
	 * 				message content
	 * @param postfix
	 * 				message postfix
	 */
	private void broadcastServiceMessage(String action, String topic,
			String message,String postfix) {
		
		LogUtil.d(LOGTAG, "broadcastServiceMessage()...");
		Intent broadcastIntent = new Intent();
		// FLAG_INCLUDE_STOPPED_PACKAGES lets apps that are installed but stopped receive the
		// broadcast, and only holders of the RECEIVE_MESSAGE permission get it. The action is the
		// target plus suffix, so "d" and "_G5" give "d_G5".
		broadcastIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		broadcastIntent.setAction(action + postfix);

		broadcastIntent.putExtra("topic", topic);
		broadcastIntent.putExtra("message", message);
		sendBroadcast(broadcastIntent, "com.netease.pushservice.permission.RECEIVE_MESSAGE");
	}

	/**
	 * broadcast system messages
	 * @param type
	 * 				MessageType
	 * @param code
	 * 				message code 
	 */
	private void broadcastSystemInfo(MessageType type, int code){
		LogUtil.d(LOGTAG, "broadcastSystemInfo()...");
		// All status events go to one fixed action with the _G5 suffix, with the code wrapped by
		// Utils.transformJSONData.
		String message = Utils.transformJSONData(type, null, null, String.valueOf(code));
		broadcastServiceMessage("com.netease.pushservice.core.PushLMessageService_V", type.toString(), message, "_G5");
	}
	
	/**
	 * Handle lost connection.
	 */
	private void doConnectionLostWork() {
		LogUtil.d(LOGTAG, "doConnectionLostWork()...");
		
		// Resets the heartbeat back-off and forgets every domain's status so that getStatus
		// re-derives it. Both heartbeat alarms are cancelled by request codes 1 and 0 so that no
		// stale ping or timeout fires. Clearing isReconnected lets the caller's next check
		// schedule a reconnect.
		heartbeat_times = 0;
		heart_beat_interval = Constants.FIRST_MOBILE_HEARTBEAT_TIME;
		
		serviceMap.clear();
		
		isReconnected = false;
		
		cancelAlarm("com.netease.pomelo.heartbeat.timeout_G5", 1);
		cancelAlarm("com.netease.pomelo.heartbeat_G5", 0);
		
		try {
			if(client != null){
				acquireWakeLock();
				client.disconnect();
			}
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "disconnect failed --> persistence exception", e);
		} finally {
			releaseWakeLock();
		}
		
		LogUtil.i(LOGTAG, "reset heart beat and now the heart beat interval is " + heart_beat_interval + "ms");
	}

	private void saveLocalIP(){
		LogUtil.d(LOGTAG, "saveLocalIP()...");
		// The stored list uses '&' as its separator, so "a&b" gives two entries; on first run a
		// default address is written and used.
		String ips = FileUtil.getProperty("local_ip.dat","serverIP");
		if(ips != null){
			if(ips.indexOf("&") != -1)
				storeIPs = ips.split("&");
			else{
				storeIPs = new String[1];
				storeIPs[0] = ips;
			}
		} else {
			FileUtil.writeProperty("local_ip.dat", "serverIP", "203.0.113.10");
			storeIPs = new String[1];
			storeIPs[0] = "203.0.113.10";
		}
	}
	
	private boolean checkDomain(String host){
		
		LogUtil.d(LOGTAG, "checkDomain()...");
		InetAddress[] addresses = null;
		try {
			// Returns true when any resolved address of host equals a stored server IP. A failed
			// lookup or an absent list gives false, and HttpGetResult then fetches a new list.
			addresses = InetAddress.getAllByName(host);
		} catch (UnknownHostException e) {
			LogUtil.e(LOGTAG, "get ip address error");
		}
		
		if(addresses == null || storeIPs == null)
			return false;
		
		for(String storedIP : storeIPs){
			for(InetAddress address : addresses){
				String ip = address.getHostAddress();
				if(storedIP.equals(ip)){
					return true;
				}
			}
		}
		
		return false;
	}
	

	/**
	 * send specify message to other businesses 
	 * @param domain
	 * @param message
	 * 				list of user messages which should be sent to user business
	 */
	private void ackMessage(String domain, String message){
		LogUtil.d(LOGTAG, "ackMessage()...");
		LogUtil.d(LOGTAG, "receive ack message : " + message);
		
		JSONArray data = null;
		
		try {
			
			// The message is deduplicated with ifAdd false, so it is queued now; a repeated
			// hand-back returns an empty array and is not acked again.
			data = addReceivedMessageToStore(domain + "/" + MessageType.specify.toString(), message, false);
			
			if(data.length() == 0){
				LogUtil.d(LOGTAG, "ack message is duplicated");
				return;
			}
			
			JSONObject  msg = data.getJSONObject(data.length() - 1);
			
			String user = msg.getString("user");
			String serverLastMsgTime = null;
			String lastMsgReceiveTime = null;
			
			// The stored receive time is sent with the ack only when it is older than the server's
			// lastTime. For example, stored 100 with lastTime 150 sends "100", while stored 200 or
			// a missing value sends null.
			if(msg.has("lastTime"))
				serverLastMsgTime = msg.getString("lastTime");
			
			if(reconnectMap != null){
				ReconnectData reconnectData = reconnectMap.get(domain);
				if(reconnectData != null){
					Map<String, String> map = reconnectData.getUsers();
					lastMsgReceiveTime = map.get(user);
					if(serverLastMsgTime == null || lastMsgReceiveTime == null || Long.parseLong(lastMsgReceiveTime) >= Long.parseLong(serverLastMsgTime))
						lastMsgReceiveTime = null;
				}
			}
			
			
			// send ack message
			AckThread ack = new AckThread(domain, data,lastMsgReceiveTime);
			ack.start();
			
			// post processing on the data
			lastReceivedSpecifyTime = msg.getLong("timestamp");
			setReconnectData(domain, MessageType.specify, user, String.valueOf(lastReceivedSpecifyTime));

			broadcastServiceMessage(domain, MessageType.specify.toString(),domain + ":" + user + "/" + lastReceivedSpecifyTime, "_S5");
			LogUtil.i(LOGTAG, "last received specify message timestamp: " + lastReceivedSpecifyTime);
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "ack message is error format.", e);
		}
		
	}
	
	/**
	 * The actions while destroying service
	 */
	public void onDestroy() {
		LogUtil.d(LOGTAG, "onDestroy()...");
		// Internal paths also call this directly, not just the system. It tolerates repeats
		// because both helpers check client for null.
		disconnectFromBroker();
		doConnectionLostWork();
	}

	public IBinder onBind(Intent intent) {
		LogUtil.d(LOGTAG, "onBind()...");
		return mBinder;
	}

	public boolean onUnbind(Intent intent) {
		LogUtil.d(LOGTAG, "onUnBind()...");
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	/**
	 * set reconnection data while bind account or reveice distribute message
	 * @param domain
	 * 				domain which the message belong to
	 * @param user
	 * 				user related to domain
	 * @param value
	 * 				message timestamp or signature data
	 */
	private void setReconnectData(String domain, MessageType type,
			String user, String value) {
		LogUtil.d(LOGTAG, "setReconnectData()...");
		ReconnectData data;
		if(reconnectMap == null){
			reconnectMap = new HashMap<String, ReconnectData>();
		}
		// Existing data is looked up before the uninstall check, and an uninstall drops the
		// domain's whole entry.
		if(reconnectMap.containsKey(domain))
			data = reconnectMap.get(domain);
		else
			data = new ReconnectData();	

		if(type == MessageType.uninstall){
			if(reconnectMap.containsKey(domain))
				reconnectMap.remove(domain);
			return;
		}
		
		switch (type) {
		// A user gets time "0" only when new, so rebinding keeps the last received time and
		// replaces only the signature.
		case bind:
			Map<String, String> sigs = data.getSignatures();
			sigs.put(user, value);
			data.setSignatures(sigs);

			if (!data.getUsers().containsKey(user))
				data.getUsers().put(user, "0");
			break;
		case cancel_bindack:
			Map<String, String> gsigs = data.getSignatures();
			if (gsigs.containsKey(user))
				gsigs.remove(user);

			Map<String, String> guser = data.getUsers();
			if (guser.containsKey(user))
				guser.remove(user);

			data.setUsers(guser);
			data.setSignatures(gsigs);
			break;
		case broadcast:
			// Timestamps only move forward, compared as longs; stored "100" with a new "90" keeps
			// 100. The same rule applies to attachment.
			if (Long.parseLong(value) > Long.parseLong(data.getBroadcast()))
				data.setBroadcast(value);
			break;
		case specify:
			Map<String, String> tusers = data.getUsers();
			// Only users already present get a newer time, so specify messages for unbound users
			// leave no mark.
			if (tusers.get(user) != null
					&& Long.parseLong(value) > Long.parseLong(tusers.get(user))) {
				tusers.put(user, value);
				data.setUsers(tusers);
			}
			break;
		case attachment:
			if(Long.parseLong(value) > Long.parseLong(data.getAttachment()))
				data.setAttachment(value);
			break;
		default:
			break;
		}
		// The put is needed for a newly created ReconnectData; for an existing one it stores the
		// same object again.
		reconnectMap.put(domain, data);
	}
	
	/**
	 * get reconnection data when network is ok again
	 * @return reconnect data format data
	 */
	private String getReconnectData(){
		LogUtil.d(LOGTAG, "getReconnectData()...");
		// The caller must ensure reconnectMap is not null, which tryToConnect checks before
		// calling.
		Iterator<String> it = reconnectMap.keySet().iterator();
		String users = "";
		String broadcast = "";
		String attachment = "";
		while(it.hasNext()){
			String domain = it.next();
			if(!reconnectMap.containsKey(domain)){
				LogUtil.d(LOGTAG, domain +" reconnect map is null.");
				continue;
			}else{
				ReconnectData data = reconnectMap.get(domain);
				Map<String, String> usersMap = data.getUsers();
				Map<String, String> sigMap = data.getSignatures();
				Iterator<String> usersIt = usersMap.keySet().iterator();
				while(usersIt.hasNext()){
					String user = usersIt.next();
					String time = usersMap.get(user) == null ? "0" : usersMap.get(user);
					String sig = sigMap.get(user) == null ? "" : sigMap.get(user);
					// Users of the one hard-coded domain that have a signature are remembered, so
					// that a failed reconnect for them can be reported in publishArrived.
					if(domain.equals("note.youdao.com") && !sig.equals("") && sig != null){
						if(!reconnectUsers.contains(user))
							reconnectUsers.add(user);
					}
					// Domain d with user u at time 120, signature s and broadcast time 80 yields
					// users "d:u:120:s" and broadcast "d:80". Entries are joined with ';' and the
					// trailing ';' is cut below.
					users += domain + ":" + user + ":" + time + ":" + sig + ";";
				}
				broadcast += domain + ":" + data.getBroadcast() + ";";
				attachment += domain + ":" + data.getAttachment() + ";";
			}
		}
		if(!users.equals(""))
			users = users.substring(0,users.length() - 1);
		if(!broadcast.equals(""))
			broadcast = broadcast.substring(0,broadcast.length() - 1);
		if(!attachment.equals(""))
			attachment = attachment.substring(0, attachment.length() - 1);
		
		return Utils.transformJSONData(MessageType.reconnect2, null, null, uuid, broadcast, attachment, users);
	}
	
	/**
	 * transform message from string to data map
	 * @param domain
	 * @param message
	 */
	private void transformDataToReconnectMap(String domain, String message){
		LogUtil.d(LOGTAG, "transformDataToReconnectMap()...");
		ReconnectData data;
		
		if(reconnectMap == null)
			reconnectMap = new HashMap<String, ReconnectData>();
		
		if(reconnectMap.containsKey(domain))
			data = reconnectMap.get(domain);
		else
			data = new ReconnectData();	
		
		try{
			JSONObject json = new JSONObject(message);
			
			if(json.has("broadcast")){
				String btime = json.getString("broadcast");
				// Uses the same layout as getReconnectData, with the domain prefix removed by text
				// replacement, so "d:80" becomes "80".
				if(btime.contains(domain + ":"))
					data.setBroadcast(btime.replace(domain + ":", ""));
			}

			if(json.has("attachment")){
				String atime = json.getString("attachment");
				if(atime.contains(domain + ":"))
					data.setAttachment(atime.replace(domain + ":", ""));
			}
			
			if(json.has("users")){
				String u = json.getString("users");
				String[] lines;
				if(u.contains(";")){
					lines = u.split(";");
				}
				else{
					lines = new String[1];
					lines[0] = u;
				}
				for(String line : lines){
					if(line.contains(domain + ":"))
						line = line.replace(domain + ":", "");
					
					String[] triple = null;
					// Splitting with -1 keeps a trailing empty signature, so "u:120:" still gives
					// three parts. Any line that is not exactly three parts ends the merge early,
					// and the domain's data is not stored.
					if(line.contains(":"))
						triple = line.split(":", -1);
					
					if(triple == null || triple.length != 3){
						LogUtil.d(LOGTAG, "reconnect data is error format.");
						return;
					}
					Map<String, String> users = data.getUsers();
					users.put(triple[0], triple[1]);
					
					Map<String, String> sigs = data.getSignatures();
					sigs.put(triple[0], triple[2]);
					if(domain.equals("note.youdao.com") && triple[2] != null && !triple[2].equals("")){
						if(!reconnectUsers.contains(triple[0]))
							reconnectUsers.add(triple[0]);
					}
				}
			}
		}catch (JSONException e){
			LogUtil.e(LOGTAG, "transform data failed --> JSON exception", e);
		}
		
		reconnectMap.put(domain, data);
	}
	
	/**
	 * set the system time broadcast alarm
	 * @param action
	 * @param req
	 * @param interval
	 */
	private void setAlarm(String action, int req, long interval){
		LogUtil.d(LOGTAG, "setAlarm()...");
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Each alarm restarts this service with its marker extra set to true, and prepareStart
		// dispatches on that extra. Request codes keep the three alarms apart (0 heartbeat, 1
		// timeout, 2 reconnect) because PendingIntent matching ignores extras. FLAG_ONE_SHOT makes
		// each alarm usable once, so every firing must be rescheduled, and RTC alarms do not wake
		// a sleeping device.
		Intent intent = new Intent("netease.pomelo.push.l.messageservice_V1");
		intent.putExtra(action, true);
		PendingIntent pendingIntent = PendingIntent.getService(this, req, intent, PendingIntent.FLAG_ONE_SHOT);

		am.set(AlarmManager.RTC, System.currentTimeMillis() + interval ,pendingIntent);
	}
	
	/**
	 * cancel the broadcast alarm
	 * @param action
	 * @param req
	 */
	private void cancelAlarm(String action, int req){
		LogUtil.d(LOGTAG, "cancelAlarm()...");
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// cancel matches only a PendingIntent built with the same action and request code as in
		// setAlarm.
		Intent intent = new Intent("netease.pomelo.push.l.messageservice_V1");
		intent.putExtra(action, true);
		PendingIntent pendingIntent = PendingIntent.getService(this, req, intent, PendingIntent.FLAG_ONE_SHOT);
		am.cancel(pendingIntent);
	}
	
	/**
	 * send heart beat message to the server every interval 
	 */
	private void sendHeartBeat(){
		LogUtil.d(LOGTAG, "sendHeartBeat()...");
		LogUtil.d(LOGTAG, "send heat beat message to server.");
		if(client == null){
			onDestroy();
			return;
		}
		
		// The timeout alarm is armed before the ping so that a missing pong is noticed; the pong
		// branch of publishArrived cancels it.
		setAlarm("com.netease.pomelo.heartbeat.timeout_G5", 1, Constants.HEARTBEAT_TIMEOUT);
		send(MessageType.ping, null, "{}");

		// set the interval variable
		if (heartbeat_times >= Constants.HEARTBEAT_STABLE_TIMES) {
			// After HEARTBEAT_STABLE_TIMES uninterrupted beats the interval doubles, capped at
			// MAX_HEARTBEAT_TIME, and the count restarts; for example, 60 s becomes 120 s.
			// doConnectionLostWork and the network receiver reset the interval.
			heart_beat_interval *= 2;
			if (heart_beat_interval >  Constants.MAX_HEARTBEAT_TIME)
				heart_beat_interval = Constants.MAX_HEARTBEAT_TIME;

			LogUtil.i(LOGTAG, "heart beat interval is now: " + heart_beat_interval + "ms");
			heartbeat_times = 0;
		} else
			heartbeat_times++;
		
		setAlarm("com.netease.pomelo.heartbeat_G5", 0 ,heart_beat_interval);

		LogUtil.d(LOGTAG, "heat beat has sent " + heartbeat_times+ " round normally, heartbeat interval is now: " + heart_beat_interval + "ms");
	
	}
	
	private void acquireWakeLock(){
		LogUtil.d(LOGTAG, "acquireWakeLock()...");
		// Only one lock object exists at a time: a call while it is set does nothing, and the
		// first release drops it for every caller.
		if(wakeLock == null){
			LogUtil.d(LOGTAG, "Acquiring wake lock");
            PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
		}
				
	}
	
	private void releaseWakeLock(){
		LogUtil.d(LOGTAG, "releaseWakeLock()...");
		// Release errors are ignored so that the finally blocks in send, tryToConnect and
		// doConnectionLostWork do not throw.
		try{
			if(wakeLock != null && wakeLock.isHeld()){
				wakeLock.release();
				wakeLock = null;
			}
		}catch(Throwable th){
			
		}
	}
	
	
	
	/**
	 * receive network changed broadcast
	 */
	private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

		private final String LOGTAG = LogUtil.makeLogTag(NetworkConnectionIntentReceiver.class);
		
		public void onReceive(Context ctx, Intent intent) {

			LogUtil.d(LOGTAG, "NetworkConnectionIntentReceiver onReceive()...");
			
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			// Losing the network tears down the connection at once. Gaining it while disconnected
			// picks the starting heartbeat by network type (wifi or mobile) and connects on a
			// worker thread, and isReconnected keeps other paths from starting a parallel attempt.
			boolean hasConnectivity = isNetworkOpened();
			if (!hasConnectivity) {
				doConnectionLostWork();
				LogUtil.i(LOGTAG, "network is not available now, service will wait.");
				broadcastSystemInfo(MessageType.service_disconnect, Error.SERVICE_LOST_NETWORK_UNAVAILABLE);
				return;
			} else
			if(isNetworkOpened()  && !isConnected()){
				LogUtil.d(LOGTAG, "network is ok and try to connect to the server.");
				if (activeNetInfo != null && activeNetInfo.isConnected()){
					if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
						heart_beat_interval = Constants.FIRST_WIFI_HEARTBEAT_TIME;
							LogUtil.d(LOGTAG, "wifi network is connected and set heart beat is " + heart_beat_interval + "ms");
					}
					else{
						heart_beat_interval = Constants.FIRST_MOBILE_HEARTBEAT_TIME;
							LogUtil.d(LOGTAG, "mobile network is connected and set heart beat is " + heart_beat_interval + "ms");
					}
				}

				if(!isReconnected){
					LogUtil.d(LOGTAG, "network is changed and try to connect");
					isReconnected = true;
					(new Thread(new Runnable() {
						public void run() {
							LogUtil.i(LOGTAG, "try to connect.");
							tryToConnect();
						}
					})).start();
				}
			}
		}
	}
	
	/**
	 * receive restart service broadcast
	 */
	private class ServiceStartReceiver extends BroadcastReceiver{
		
		private final String LOGTAG = LogUtil.makeLogTag(ServiceStartReceiver.class);

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(LOGTAG, "ServiceStartReceiver onReceive()...");
			// Setting isStopped lets the next start intent rebuild the service through onCreate in
			// prepareStart.
			if(Utils.hasLargerVersionService(context)){
				LogUtil.d(LOGTAG, "there is larger version service in device then stop self");
				stopSelf();
				onDestroy();
				isStopped = true;
			}
		}
		
	}
	
	/**
	 * download public ips of the push server
	 */
	private class HttpGetResult implements Callable<String>{

		String result = "relay.example";
		
		@Override
		public String call() throws Exception {
			LogUtil.d(LOGTAG, "begin future task...");
			// Keeps the default host if it already resolves to a stored server IP. Otherwise it
			// fetches the IP list, replaces storeIPs, saves the list '&'-joined for saveLocalIP
			// and returns one entry chosen by Utils.getRandomNum; for example, two IPs a and b are
			// saved as "a&b".
			boolean flag = checkDomain(host);
			String local = "";
			if(!flag){
				LogUtil.d(LOGTAG, "domain cannot be mapped to local ips");
				String rs = Utils.getHttpResponse("http://lookup.example/dns/publicIps?domain=relay.example");
				if (!rs.equals("") && rs != null) {
					try {
						JSONObject jo = new JSONObject(rs);
						JSONArray array = jo.getJSONArray("publicIps");
						if (array.length() != 0)
							storeIPs = new String[array.length()];
						for (int i = 0; i < array.length(); i++) {
							storeIPs[i] = array.getString(i);
							local += array.getString(i);
							if (i != array.length() - 1)
								local += "&";
						}
					} catch (JSONException e) {
						LogUtil.e(LOGTAG, "public ips parse error --> JSON exception");
					}

					if (!local.equals(""))
						FileUtil.writeProperty("local_ip.dat", "serverIP", local);
				}
				if(storeIPs.length != 0)
					result = storeIPs[Utils.getRandomNum(storeIPs.length)];
			}
			return result;
		}
	}
	
	private class AckThread extends Thread {

		private String domain;
		private JSONArray specifyArray;
		private String lastReceiveTime;
		private final String LOGTAG = LogUtil.makeLogTag(AckThread.class);

		public AckThread(String domain, JSONArray specifyArray, String lastReceiveTime) {
			this.domain = domain;
			this.specifyArray = specifyArray;
			this.lastReceiveTime = lastReceiveTime;
		}

		public void run() {
			LogUtil.d(LOGTAG, "AckThread run()...");
			// Message ids go into a set, so a repeated id is counted once. user comes from the
			// last message, and types are joined with ';' in array order, with an empty slot for a
			// message without a type, as in "t1;;t3".
			Set<String> msgIds = new HashSet<String>();
			String user = null;
			String types = "";
			if(specifyArray == null){
				LogUtil.d(LOGTAG, "ack message is null.");
				return;
			}
				
			for (int i = 0; i < specifyArray.length(); i++) {
				try {
					JSONObject msg = specifyArray.getJSONObject(i);
					user = msg.getString("user");
					msgIds.add(msg.getString("msgId"));
					if(msg.has("type")){
						types += msg.getString("type");
					}
					if(i != specifyArray.length() - 1)
						types += ";";
				} catch (JSONException ex) {
					LogUtil.e(LOGTAG, "resolve specify message failed --> JSON exception ", ex);
				}
			}

			LogUtil.i(LOGTAG, "ack user:" + user);
			String sendMsg = Utils.transformJSONData(MessageType.ack, null, msgIds,
					user, types, lastReceiveTime);

			send(MessageType.ack, domain, sendMsg);
		}
	}
}
