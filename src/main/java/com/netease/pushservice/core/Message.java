/*
 * Holds a push message's topic and its JSON body. Identity comes only from the body's "msgId"
 * string, so two messages with the same id are equal and hash alike. Hash-based collections
 * therefore treat such messages as duplicates.
 */
package com.netease.pushservice.core;

import com.netease.pushservice.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息实体类.
 * 
 * 
 */

public class Message {
	
	/**
	 * 日志输出标志
	 */
	private static final String LOGTAG = LogUtil.makeLogTag(Message.class);
	
	/**
	 * 消息的订阅主题
	 */
	private String topic;
	
	/**
	 * 消息的内容（Json格式）
	 */
	private JSONObject  msg;
	
	public Message (String topic, JSONObject msg) {		
		this.topic = topic;
		this.msg = msg;
		
	}

	protected String getTopic() {
		return topic;
	}

	protected void setTopic(String topic) {
		this.topic = topic;
	}

	protected JSONObject getMsg() {
		return msg;
	}

	protected void setMsg(JSONObject msg) {
		this.msg = msg;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		// Anything that is not a Message, including null, is unequal.
		if (!(obj instanceof Message)) {
			return false; 
		}
		
		Message m = (Message) obj;
		JSONObject msg = m.getMsg();
		JSONObject otherMsg = this.getMsg();
		// If either body has no "msgId" string, getString throws, the failure is logged and the
		// messages count as unequal.
		try {
			String id = otherMsg.getString("msgId");
			String otherId= msg.getString("msgId");
			if (id.equals(otherId)) {
				return true;
			}
			else {
				return false;
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "transform to json failed --> exception ", e);
			return false;
		}
				
	}
	
	@Override
	public int hashCode() {
		// optString yields an empty string when "msgId" is absent, so all messages without an id
		// share one hash value.
		return msg.optString("msgId").hashCode();
	}
	
}
