/*
 * Mutable holder of one domain's resume state: per-user last receipt times and signatures, plus
 * the newest broadcast and attachment timestamps, all kept as strings.
 */
package com.netease.pushservice.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个域名的重连数据：用户及其最后接收时间、签名，以及广播和附件消息的最后时间戳.
 */
public class ReconnectData {

    /**
     * Keyed by user; the getters return these maps themselves, so callers' edits change this
     * object.
     */
    private Map<String, String> users = new HashMap<String, String>();

    private Map<String, String> signatures = new HashMap<String, String>();

    /**
     * Both timestamps start at "0" rather than null.
     */
    private String broadcast = "0";

    private String attachment = "0";

    public Map<String, String> getUsers() {
        return users;
    }

    public void setUsers(Map<String, String> users) {
        this.users = users;
    }

    public Map<String, String> getSignatures() {
        return signatures;
    }

    public void setSignatures(Map<String, String> signatures) {
        this.signatures = signatures;
    }

    public String getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
