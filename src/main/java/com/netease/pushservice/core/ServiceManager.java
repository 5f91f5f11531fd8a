/*
 * Single shared entry point through which app code starts or finds a separate push message
 * service, binds to it through IMessageService and forwards register, bind-account, cancel-bind,
 * send and report requests to it. Every request goes through processHandler. It first registers a
 * broadcast receiver for the reply, keyed by a freshly generated message id. It then calls the
 * service at once if it is connected, or queues the call as a handler that runs on the next bind
 * or connect event. Bind and unbind handlers are kept per Context and drained by the
 * ServiceConnection callbacks, and init must run before startService, getProperty or any request,
 * which otherwise log and do nothing.
 */
package com.netease.pushservice.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.receiver.SystemMessageReceiver;
import com.netease.pushservice.utils.ConfigManager;
import com.netease.pushservice.utils.Constants;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务管理类，进行消息服务的绑定，系统回调函数的注册与反注册，以及通过服务进行注册、绑定账号、发送信息和反馈信息.
 * 
 */
public class ServiceManager {
    
    /**
     * 单例.
     */
    private static ServiceManager serviceManager = null;

    /**
     * 绑定服务.
     */
    private IMessageService service;
    
    /**
     * 服务中绑定的对象.
     */
    private ServiceConnection connection = new ServiceConnection () {

        // Wraps the binder in the interface proxy, clears the lost flag, then runs every queued
        // SERVICE_BIND handler and empties the map, so each queued request runs once per binding.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.i(LOGTAG, "onServiceConnected() --> Service is binded successfully.");
            ServiceManager.this.service = IMessageService.Stub.asInterface(service);
            isServiceLost = false;
            // The proxy must be assigned before this point, because the queued handlers call
            // rpcInvoke, which uses the service field.
            Utils.processEvent(serviceBindMap, EventType.SERVICE_BIND);
            serviceBindMap.clear();
        }

        // Dropping the proxy and setting isServiceLost makes the next request in processHandler
        // rebind instead of calling a dead binder; queued unbind handlers run once and are
        // discarded.
        public void onServiceDisconnected(ComponentName className) {
            LogUtil.i(LOGTAG, "onServiceDisconnected() --> Service is disconnect.");
            ServiceManager.this.service = null;
            isServiceLost = true;
            Utils.processEvent(serviceUnBindMap, EventType.SERVICE_UNBOUND);
            serviceUnBindMap.clear();
        }
        
    };
    
    /**
     * 服务绑定事件监听,放入绑定服务事件监听列表.
     */
    private Map<Context, List<EventHandler>> serviceBindMap;
    
    /**
     * 服务反绑定事件监听,放入反绑定服务事件监听列表.
     */
    private Map<Context, List<EventHandler>> serviceUnBindMap;
    
    /**
     * 存储每个上下文的事件监听.
     */
    private Map<Context, List<SystemMessageReceiver>> receiverMap;
    
    /**
     * 服务中参数配置文件读取和保存工具类.
     */
    private ConfigManager config;
    
    /**
     * 服务管理器是否被初始化.
     */
    private boolean isInited;
    
    /**
     * 判断服务是否丢失.
     */
    private boolean isServiceLost;
    
    /**
     * 服务的版本.
     */
    private int serviceVersion = Constants.SERVICE_VERSION;
    
    /**
     * 调试模式的等级.
     */
    private static int level;
    
    /**
     * 输出日志带的默认tag.
     */
    private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);
   
    /**
     * Private, so the only instance comes from getInstance; the three maps start empty and are
     * never replaced.
     */
    private ServiceManager() {
        LogUtil.d(LOGTAG,"ServiceManager()...");
        serviceBindMap = new HashMap<Context, List<EventHandler>>();
        serviceUnBindMap = new HashMap<Context, List<EventHandler>>();
        receiverMap = new HashMap<Context, List<SystemMessageReceiver>>();
    }

    /**
     * 获取服务管理器的实例.
     * @return 返回服务管理器实例.
     */
    public static ServiceManager getInstance() {
        LogUtil.d(LOGTAG, "getInstance()...");
        // The instance is created lazily on the first call, and every later call returns that same
        // object.
        if (serviceManager == null) {
            serviceManager = new ServiceManager();
        }
        return serviceManager;
    }
    
    /**
     * 初始化服务.
     * @param context 上下文
     */
    public void init(Context context) {
        LogUtil.d(LOGTAG, "init()...");
        // Each init replaces the configuration; the host and port variant supplies the server
        // address directly instead of reading it from the context.
        config = new ConfigManager(context);
        isInited = true;
    }

    /**
     * 初始化服务.
     * @param host 服务器地址
     * @param port 端口号
     * @param context 上下文
     */
    public void init(String host, int port, Context context) {
        LogUtil.d(LOGTAG, "init()...");
        config = new ConfigManager(host,port, context);    
        isInited = true;
    }

    /**
     * 启动服务，并且进行绑定.<br>
     * 如果服务是一开始就存在的，那么直接进行绑定，如果不存在，就启动服务，然后进行服务的绑定.
     * 
     * @param context 上下文
     */
    public void startService(final Context context) {
        LogUtil.d(LOGTAG, "startService()...");
        // Without init there is no configuration, so nothing is started or bound.
        if (!isInited) {
            LogUtil.i(LOGTAG, "service manager is not inited.");
            return;
        }
        // When no installed service reports a version of at least 1, a new service is started;
        // otherwise hasService has already stored that version and the manager binds to it
        // directly.
        if (!hasService(context)) {
            LogUtil.d(LOGTAG, "start service directly");
            // The connect listener is registered before the service is started, so that the
            // service's connect broadcast, when it arrives, triggers bindService.
            addBindServiceListener(context);
            LogUtil.i(LOGTAG, "startService() --> Create a new service.");
            // Starting runs on a separate thread, so the caller does not wait; the intent carries
            // the current static log level under "logLevel".
            Thread serviceThread = new Thread(new Runnable() {
                public void run() {
                    LogUtil.d(LOGTAG, "startService() --> Start a push message service.");
                    Intent intent = PushLMessageService_V1.getIntent();
                    intent.putExtra("logLevel", level);
                    context.startService(intent);
                }
            });
            serviceThread.start();
        } else {
            LogUtil.d(LOGTAG, "bind service directly");
            bindService(context);
        }
    }
    
    /**
     * 添加服务连接监听，一旦服务连接了，那么进行服务的绑定.
     * 
     * @param context 上下文
     */
    private void addBindServiceListener(final Context context) {   
        LogUtil.d(LOGTAG, "addBindServiceListener()...");
        // Going through addEventHandler puts this handler into a SystemMessageReceiver registered
        // on the service action; it stays registered until removeEventHandler is called for the
        // same context.
        addEventHandler(context, EventType.SERVICE_CONNECT, new EventHandler() {
            
            public void processEvent(Event event) {
                LogUtil.i(LOGTAG, "processEvent() --> Bind a push message service.");
                bindService(context);
            }
        });
    }
    
    /**
     * 绑定服务.
     * @param context 上下文
     */
    private void bindService(final Context context) {
        LogUtil.d(LOGTAG, "bindService()...");
        // The action name ends with serviceVersion, for example version 3 gives
        // "netease.pomelo.push.l.messageservice_V3". hasService or checkService must therefore
        // update serviceVersion before this runs when another version is installed.
        String serviceName = "netease.pomelo.push.l.messageservice_V" + serviceVersion;
        Intent service = new Intent(serviceName);
        LogUtil.d(LOGTAG, "bind service is : " + serviceName);
        // Binding uses the application context, so the connection does not depend on the caller's
        // lifecycle; BIND_AUTO_CREATE creates the service if it is not running.
        context.getApplicationContext().bindService(service, connection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * 获取配置文件中的属性.
     * 
     * @param key 属性的key
     * @return key对应的value
     */
    public String getProperty(String key) {
        LogUtil.d(LOGTAG, "getProperty()...");
        // Before init there is no config, so null is returned instead.
        if (!isInited) {
            LogUtil.i(LOGTAG, "service manager is not inited.");
            return null;
        }
        return config.getProperty(key);
    }
    
    /**
     * 确认服务中的版本.
     * @param context 上下文
     * @return 是否已启动并可运行的服务
     */
    private boolean hasService(Context context) {
        LogUtil.d(LOGTAG, "hasService()...");
        // A result below 1 from Utils.getServiceVersion is taken to mean that no usable service is
        // installed.
        int version = Utils.getServiceVersion(context);
        if (version < 1) {
            LogUtil.d(LOGTAG, "try to start new service");
            return false;
        } else {
            LogUtil.d(LOGTAG, "no need to start new service");
            // As a side effect, the found version is recorded so that bindService targets that
            // exact service.
            serviceVersion = version;
            return true;
        }     
    }
    
    /**
     * 加另外一层保证，重新获取最新服务的版本号.
     * @param context 上下文
     */
    private void checkService(Context context) {
        LogUtil.d(LOGTAG, "checkService()...");
        // Unlike hasService, this copies any version that differs, including one below 1.
        int version = Utils.getServiceVersion(context);
        if (serviceVersion != version) {
            serviceVersion = version;
        }
    }

    /**
     * 设置日志等级.
     * @param level 日志等级
     */
    public static void setLoggerLevel(int level) {
        // Static, so it can be called before getInstance; the stored level is also passed to a
        // newly started service.
        LogUtil.setLevel(level);
        ServiceManager.level = level;
    }
    
    /**
     * 设置调试模式，开启时日志等级设为debug.
     * @param debug 是否开启调试模式
     */
    public static void setDebugModel(boolean debug) {
        // Passing false leaves the current level unchanged.
        if (debug) {
            LogUtil.setLevel(Log.DEBUG);
            ServiceManager.level = Log.DEBUG;
        }
    }
    
    /**
     * 释放服务绑定.
     * @param context 上下文
     */
    public void unboundService(Context context) {
        LogUtil.d(LOGTAG, "unboundService()...");
        // Uses the same connection object that bindService registered; Android throws
        // IllegalArgumentException if that connection is not currently bound.
        context.getApplicationContext().unbindService(connection);
    }
    
    /**
     * 注册服务回调监听,服务主要有各种系统回调等，服务固有属性或者其他属性.
     * @param context 上下文
     * @param systemReceiver 系统级别监听
     * @param isService 是否为服务的属性
     */
    private void registerReceiver(Context context, SystemMessageReceiver systemReceiver, boolean isService) {
        LogUtil.d(LOGTAG, "registerReceiver()...");
        IntentFilter sysFilter = new IntentFilter();
        // Service-state receivers listen on one fixed action for connection events. Request-reply
        // receivers listen on the configured domain followed by "/sys_G5", so replies are matched
        // per server domain.
        if (isService) {
            sysFilter.addAction("com.netease.pushservice.core.PushLMessageService_V_G5");
        } else {
            sysFilter.addAction(getDomain() + "/sys_G5");
        }
        
        // A null receiver is not registered, and the filter built above is then discarded.
        if (systemReceiver != null) {
            context.registerReceiver(systemReceiver, sysFilter);
        }
    }

    /**
     * 获取服务器地址.
     * @return 服务器地址
     */
    public String getDomain() {
        LogUtil.d(LOGTAG, "getDomain()...");
        return getProperty("NETEASE_DOMAIN");
    }
    
    /**
     * 添加监听.
     * @param context 上下文
     * @param type 事件或者消息类型
     * @param handler 处理函数的对象
     */
    public void addEventHandler(Context context, EventType type, EventHandler handler) {
        LogUtil.d(LOGTAG, "addEventHandler()...");
        // Connection-state events become broadcast receivers matched by the event's name. Bind and
        // unbind events are only queued in memory until the ServiceConnection callback fires. Any
        // other type is ignored.
        switch (type) {
            case SERVICE_CONNECT:
            case SERVICE_DISCONNECT:
            case SERVICE_SEND_FAILED:    
            case SERVICE_HEARTBEAT_FAILED:
            case SERVICE_CONNECT_FAILED:
                generateReceiver(context, handler, true, type.toString());
                break;
            case SERVICE_BIND:
                Utils.addEvent(serviceBindMap, context, handler);
                break;  
            case SERVICE_UNBOUND:
                Utils.addEvent(serviceUnBindMap, context, handler);
                break;
            default:
                LogUtil.d(LOGTAG, "there is no such event type.");
                break;
        }
    }

    /**
     * 产生监听服务广播的接收器.
     * @param context 上下文
     * @param handler 事件处理函数
     * @param isService 是否为服务的属性
     * @param id 需要绑定接收的id
     */
    private void generateReceiver(Context context, EventHandler handler, boolean isService, String id) {
        LogUtil.d(LOGTAG, "generateReceiver()...");
        // Request receivers match replies by message id, while service receivers match broadcasts
        // by event type name.
        SystemMessageReceiver receiver = new SystemMessageReceiver();
        receiver.setHandler(handler);
        if (!isService) {
            
                receiver.setId(id);
              
        } else {
            receiver.setType(id);
        }
        registerReceiver(context, receiver, isService);

        
        // Receivers are appended to the context's list, so removeEventHandler can unregister all
        // receivers of that context together.
        List<SystemMessageReceiver> list;
        if (!receiverMap.containsKey(context)) {
          list = new ArrayList<SystemMessageReceiver>();
        } else {
          list = receiverMap.get(context);
        }
        list.add(receiver);
        receiverMap.put(context, list);
        
    }
    
    /**
     * 释放所有上下文对应的监听.
     * @param context 上下文
     */
    public void removeEventHandler(Context context) {
        LogUtil.d(LOGTAG, "removeEventHandler()...");
        
        // The list is removed before unregistering, so a second call for the same context finds
        // nothing to unregister.
        List<SystemMessageReceiver> list = receiverMap.remove(context);
        if (list != null) {
            for (SystemMessageReceiver sr : list) {
                context.unregisterReceiver(sr);
            }
        }
        
        // The context keys stay present with null lists, which discards any bind or unbind
        // handlers still queued for that context.
        serviceBindMap.put(context, null);
        serviceUnBindMap.put(context, null);
    }

    /**
     * 服务中注册服务.
     * @param context 上下文
     * @param domain 服务器地址
     * @param productKey 产品的key
     * @param productVersion 产品的版本号
     * @param params 绑定请求可选参数
     * @param handler 事件处理函数
     */
    public void register(final Context context, String domain, String productKey, String productVersion,
            Map<String, String> params, EventHandler handler) {
        LogUtil.d(LOGTAG, "register()...");
        // The domain is written to register_domain.dat under the app's package name before the
        // request is sent.
        FileUtil.writeProperty("register_domain.dat", getPackageName(context), domain);
        
        // The generated id becomes args[0]; processHandler uses it as the id of the reply
        // receiver.
        String rid = Utils.generateMsgId(MessageType.register);
        
        try {
            // The args order must match the REGISTER case in rpcInvoke: id, domain, productKey,
            // productVersion.
            processHandler(context, handler, EventType.REGISTER,
                    params, false, rid, domain, productKey, productVersion);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG, "register failed --> remote exception");
        }
    }

    /**
     * 服务中以账号进行绑定.
     * @param context 上下文
     * @param account 用户的账号
     * @param domain 服务器地址
     * @param productKey 产品的key
     * @param productVersion 产品的版本
     * @param signature 账号的签名
     * @param nonce 随机数
     * @param expireTime 终止时间
     * @param isLogined 是否已登录
     * @param params 绑定请求的可选参数
     * @param handler 事件处理函数
     */
    public void bindAccount(final Context context, String account, 
            String domain, String productKey, String productVersion, 
            String signature, String nonce,
            String expireTime, boolean isLogined, Map<String, String> params, EventHandler handler) {
        LogUtil.d(LOGTAG, "bindAccount()...");
        // The signature is stored under a key of the form prefix plus domain:account. The
        // timestamp for the same key is set to "0" only when ConfigManager answers "value not
        // exist.", so an existing timestamp is kept.
        config.setProperty("com.netase.pomelo.signature_G5" + domain + ":" + account,
                signature);
        if (config.getProperty("com.netase.pomelo.timestamp_G5" + domain + ":" + account)
                .equals("value not exist.")) {
            config.setProperty("com.netase.pomelo.timestamp_G5" + domain + ":" + account, "0");
        }
        
        FileUtil.writeProperty("register_domain.dat", getPackageName(context), domain);

        String bid = Utils.generateMsgId(MessageType.bind);
        
        try {
            // The args order is id, account, domain, productKey, productVersion, signature, nonce,
            // expireTime. These eight values match the eight reads in the BIND_ACCOUNT case of
            // rpcInvoke.
            processHandler(context, handler, EventType.BIND_ACCOUNT, params,
                    isLogined, bid, account, domain, productKey, productVersion, signature, nonce,
                    expireTime);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG, "bind failed --> remote exception");
        }
    }

    /**
     * 服务中取消绑定.
     * @param context 上下文
     * @param domain 服务器地址
     * @param account 用户的账号
     * @param handler 事件处理函数
     */
    public void cancelBind(Context context, String domain, String account, EventHandler handler) {
        LogUtil.d(LOGTAG, "cancelBind()...");
        // The stored signature is cleared first, and the service is also told directly through an
        // intent, in addition to the RPC issued below.
        config.setProperty("com.netase.pomelo.signature_G5" + domain + ":" + account, "");
        sendCancelBindToService(context, domain, account);
        String cid = Utils.generateMsgId(MessageType.cancel_bind);
        
        try {
            // The three args, id, domain and account, match the three reads in the
            // CANCEL_BIND_ACCOUNT case.
            processHandler(context, handler, EventType.CANCEL_BIND_ACCOUNT, null, false, cid, domain, account);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG, "cancel bind account failed --> remote exception");
        }
    }
    
    /**
     * 服务中发送信息.
     * @param context 上下文
     * @param domain 服务器地址
     * @param params 绑定请求的可选参数
     * @param handler 事件处理函数
     */
    public void sendMessage(final Context context, String domain, Map<String, String> params, EventHandler handler) {
        LogUtil.d(LOGTAG, "sendMessage()...");
        // Only the id and the domain travel as args; the message content itself is carried in
        // params.
        String sid = Utils.generateMsgId(MessageType.ordinary);
        
        try {
            processHandler(context, handler, EventType.SEND_MESSAGE, params,
                    false, sid, domain);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG, "send ordinary message failed --> remote exception");
        }
    }
    
    /**
     * 服务中反馈信息.
     * @param context 上下文
     * @param domain 服务器地址
     * @param params 绑定请求的可选参数
     * @param handler 事件处理函数
     */
    public void reportInfo(final Context context, String domain, Map<String, String> params, EventHandler handler) {
        LogUtil.d(LOGTAG, "reportInfo()...");
        // Same shape as sendMessage: the id and the domain as args, with the content carried in
        // params.
        String rid = Utils.generateMsgId(MessageType.reportInfo);
        
        try {
            processHandler(context, handler, EventType.REPORT_INFORMATION,
                    params, false, rid, domain);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG, "report information failed --> remote exception");
        }
    }
    
    /**
     * 从系统通知到消息服务，通知消息服务要发送ack给服务器.
     * @param context 上下文
     * @param domain 服务器地址
     * @param message 消息体
     */
    public void ackMessage(final Context context, String domain, String message) {
        // Skips both the init check and the binder, and talks to the installed service version
        // through a started intent. A null or empty domain or message sends nothing.
        int version = Utils.getServiceVersion(context);
        Intent intent = new Intent("netease.pomelo.push.l.messageservice_V" + version);
        if (domain == null || domain.equals("") || message == null || message.equals("")) {
            LogUtil.e(LOGTAG, "ack message parameter is error.");
            return;
        }
        intent.putExtra("pomelo_ack_domain", domain);
        intent.putExtra("pomelo_ack_message", message);
        context.startService(intent);
    }

    /**
     * 事件处理程序.
     * 
     * @param context 上下文
     * @param handler 事件处理function对象
     * @param type 事件类型：注册、身份绑定、取消绑定、发送信息、反馈信息
     * @param map 事件处理中的可选参数
     * @param isLogined 是否已登录
     * @param args 消息体中必须的参数，第一个为消息id
     */
    private void processHandler(final Context context, EventHandler handler, final EventType type,
            final Map<String, String> map, final boolean isLogined, final String... args)
            throws RemoteException {
        LogUtil.d(LOGTAG, "processHandler()...");
        if (!isInited) {
            LogUtil.i(LOGTAG, "service manager is not inited.");
            return;
        }

        // OFFLINE_MESSAGE gets no reply receiver; every request type passed in by the public
        // methods does get one.
        if (type != EventType.OFFLINE_MESSAGE) {
            generateReceiver(context, handler, false, args[0]);
        }

        // With a live, connected proxy, the call is made immediately on the calling thread.
        if (service != null && service.isConnected()) {
            rpcInvoke(type, map, isLogined, args);
        } else {
            if (service != null) {
                // The version bound so far is remembered, because hasService may overwrite
                // serviceVersion.
                int boundVersion = serviceVersion;
                // If the installed service now reports a version different from both the built-in
                // one and the bound one, the call waits for a rebind to that version. For example,
                // with bound 2, built-in 2 and installed 3, the call is queued on SERVICE_BIND and
                // bindService targets _V3.
                if (hasService(context) && serviceVersion != Constants.SERVICE_VERSION && serviceVersion != boundVersion) {
                    addEventHandler(context, EventType.SERVICE_BIND, new EventHandler() {

                        @Override
                        public void processEvent(Event event) {
                            try {
                                rpcInvoke(type, map, isLogined, args);
                            } catch (RemoteException e) {
                                LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                            }
                        }
                        
                    });
                    bindService(context);
                } else {
                    // Otherwise the proxy exists but its connection is down, so the call waits for
                    // the service's connect broadcast.
                    addEventHandler(context, EventType.SERVICE_CONNECT, new EventHandler() {
                        
                        @Override
                        public void processEvent(Event event) {
                            try {
                                rpcInvoke(type, map, isLogined, args);
                            } catch (RemoteException e) {
                                LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                            }                                
                        }
                        
                    });
                }
            } else {
                // With no proxy yet, the call is queued for the next bind. An immediate rebind
                // happens only after a disconnect; on first use, the bind started by startService
                // delivers the event.
                addEventHandler(context, EventType.SERVICE_BIND, new EventHandler() {

                    @Override
                    public void processEvent(Event event) {
                        try {
                            rpcInvoke(type, map, isLogined, args);
                        } catch (RemoteException e) {
                            LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                        }
                    }
                    
                });
                if (isServiceLost) {
                    // The version is refreshed first, so that the rebind targets the service that
                    // is currently installed.
                    checkService(context);
                    bindService(context);
                }
            }
        }
   
    }

    /**
     * 服务中进行RPC的调用.
     * 
     * @param type 事件类型：注册、身份绑定、取消绑定、发送信息、反馈信息
     * @param map 事件处理中的可选参数
     * @param isLogined 是否已登录
     * @param args 消息体中必须的参数
     */
    private void rpcInvoke(EventType type, Map<String, String> map, boolean isLogined, String... args) throws RemoteException {
        LogUtil.d(LOGTAG, "rpcInvoke()...");
        // Java evaluates arguments left to right, so i walks args in order and args[0], the
        // message id, is always the first argument of each service call. Unknown types do nothing.
        int i = 0;
        switch (type) {
            case REGISTER:
                service.register(args[i++], args[i++], args[i++]
                        , args[i++], map);
                break;
            case BIND_ACCOUNT:
                service.bindAccount(args[i++], args[i++], args[i++]
                        , args[i++], args[i++], args[i++], args[i++], args[i++], isLogined, map);
                break;
            case CANCEL_BIND_ACCOUNT:
                service.cancelBind(args[i++], args[i++], args[i++]);
                break;
            case SEND_MESSAGE:
                service.sendMessage(args[i++], args[i++], map);
                break;
            case REPORT_INFORMATION:
                service.reportInfo(args[i++], args[i++], map);
                break;
            default:
                break;
        }
    }
    
    /**
     * Returns the package name as read back through PackageManager for the context's own package.
     */
    private String getPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            LogUtil.e(LOGTAG, "get package name failed --> package name not found exception", ex);
        }
        
        LogUtil.i(LOGTAG, packageInfo.packageName);
        return packageInfo.packageName;
    }
    
    private void sendCancelBindToService(Context context, String domain, String user) {
        int version = Utils.getServiceVersion(context);
        // The action carries the currently installed version, and the extra carries domain and
        // user joined by a colon.
        Intent serviceIntent = new Intent("netease.pomelo.push.l.messageservice_V" + version);
        serviceIntent.putExtra("com.netease.pomelo.cancle_bind_G5", domain + ":" + user);
        context.startService(serviceIntent);
    }

}
