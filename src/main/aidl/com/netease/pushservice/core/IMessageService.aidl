package com.netease.pushservice.core;

interface IMessageService {
    void register(String msgId, String domain, String appKey, String productVersion, in Map params);
    void bindAccount(String msgId, String account, String domain, String productKey,
            String productVersion, String signature, String nonce, String expireTime,
            boolean isLogined, in Map params);
    void cancelBind(String msgId, String domain, String account);
    void sendMessage(String msgId, String domain, in Map params);
    void reportInfo(String msgId, String domain, in Map params);
    boolean isConnected();
}
