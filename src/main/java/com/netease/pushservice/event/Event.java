/*
 * Carries one outcome handed to an EventHandler: its EventType, a success flag, the JSON message
 * and an Error whose code the tests read through getErrorType.
 */
package com.netease.pushservice.event;

import org.json.JSONObject;

/**
 * 事件实体类.
 */
public class Event {

    private JSONObject msg;

    /**
     * Stays false until setSuccess is called.
     */
    private boolean success;

    private EventType type;

    private Error error;

    public JSONObject getMsg() {
        return msg;
    }

    public void setMsg(JSONObject msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
