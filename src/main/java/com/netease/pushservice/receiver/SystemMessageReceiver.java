/*
 * Forwards system messages to one EventHandler, filtered by a message id or a topic type set
 * through the setters. Each intent's topic is mapped to a MessageType, and the message is turned
 * into an Event by Utils.transformEvent. The handler is called only when the event's msgId equals
 * the configured id. For events without a msgId, it is called when the topic matches the
 * configured type, ignoring case.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import org.json.JSONException;

public class SystemMessageReceiver extends BroadcastReceiver {

	private static final String LOGTAG = LogUtil.makeLogTag(SystemMessageReceiver.class);

	private String id;

	private EventHandler handler;

	private String type;

	public void setId(String id) {
		this.id = id;
	}

	public void setHandler(EventHandler handler) {
		this.handler = handler;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Holds only the most recent event and is replaced on every intent.
	 */
	private Event event;

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.i(LOGTAG, "receive system message.");

		String topic = intent.getStringExtra("topic");
		String message = intent.getStringExtra("message");

		LogUtil.i("register receivce", "topic: " + topic + ", message: " + message);

		// Without a handler, messages are logged and dropped before any parsing.
		if (handler == null) {
			LogUtil.d(LOGTAG, "there is no event handler to receive system message.");
			return;
		}

		MessageType messagetype = null;
		// A topic such as "x/broadcast" uses the part after the first '/', and anything after a
		// second '/' is ignored. The type match below still compares the whole topic.
		if (topic.contains("/")) {
			messagetype = MessageType.valueOf(topic.split("/")[1]);
		} else {
			messagetype = MessageType.valueOf(topic);
		}

		event = Utils.transformEvent(messagetype, message);

		if (event.getMsg().has("msgId")) {
			try {
				if (event.getMsg().getString("msgId").equals(id)) {
					handler.processEvent(event);
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG, "get msgId failed --> JSON exception", e);
			}
		} else {
			if (topic.equalsIgnoreCase(type)) {
				handler.processEvent(event);
			}
		}
	}
}
