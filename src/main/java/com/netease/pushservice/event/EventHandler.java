/*
 * Callback registered per EventType through ServiceManager; receives each matching Event.
 */
package com.netease.pushservice.event;

/**
 * 事件处理接口.
 */
public interface EventHandler {

    void processEvent(Event event);
}
