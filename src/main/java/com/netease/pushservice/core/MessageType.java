/*
 * Names every exchanged topic: requests, their ack-suffixed answers, pushed message kinds and
 * service status notices; renaming a constant changes its topic.
 */
package com.netease.pushservice.core;

/**
 * 消息类型，名称即为消息的主题.
 */
public enum MessageType {
    register, bind, reg_bind, cancel_bind, ordinary, reportInfo, reconnect, reconnect2, uninstall,
    verify, ack, offline, ping, pong,
    registerack, bindack, cancel_bindack, reportInfoack, reconnect2_ack, uninstallack,
    broadcast, specify, attachment,
    service_connect, service_connect_failed, service_disconnect, service_send_failed,
    service_heartbeat_failed
}
