/*
 * Keeps the push bookkeeping in the "NetEasePushService" preferences current from intents that
 * carry a topic and a message. For attachment and broadcast topics, the message's timestamp is
 * stored only if it is newer than the saved one. For specify, a per-account timestamp is saved,
 * and for cancel_bindack an account's signature and timestamp are removed.
 * PushServiceReconnectReceiver reads these same keys to build its reconnect message.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.utils.LogUtil;

public class PushServiceSystemReceiver extends BroadcastReceiver {

	private static final String LOGTAG = LogUtil.makeLogTag(PushServiceSystemReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.d(LOGTAG, "onReceive()...");

		// get setting parameters from sharedpreference
		SharedPreferences settings = context.getSharedPreferences("NetEasePushService",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String topic = intent.getStringExtra("topic");
		String message = intent.getStringExtra("message");
		// valueOf throws IllegalArgumentException for a topic that is not a MessageType name, and
		// NullPointerException when the topic is missing.
		MessageType type = MessageType.valueOf(topic);

		switch (type) {
		case attachment:
			// get stored attachment message timestamp
			String atvalue = settings
					.getString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP", "0");
			// The message must be a decimal long. With "100" stored, a message of "150" replaces
			// it while "90" leaves it unchanged. Values are kept as strings and parsed on every
			// comparison.
			long attachment = Long.parseLong(message);

			// compare with latest attachment message timestamp
			if (attachment > Long.parseLong(atvalue)) {
				editor.putString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP", message);
				editor.commit();
			}
			break;
		case broadcast:
			// get stored broadcast message timestamp
			String bvalue = settings.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0");
			long broadcast = Long.parseLong(message);

			// compare with latest broadcast message timestamp
			if (broadcast > Long.parseLong(bvalue)) {
				editor.putString("LAST_RECEIVED_MESSAGE_TIMESTAMP", message);
				editor.commit();
			}
			break;
		case specify:
			// message is "account/timestamp"
			String account_id = message.split("/")[0];
			// For "abc/123" this stores "123" under the timestamp key for account "abc". A message
			// without '/' throws ArrayIndexOutOfBoundsException.
			editor.putString("com.netase.pomelo.timestamp_G5" + account_id, message.split("/")[1]);
			editor.commit();
			break;
		case cancel_bindack:
			editor.remove("com.netase.pomelo.signature_G5" + message);
			editor.remove("com.netase.pomelo.timestamp_G5" + message);
			editor.commit();
			break;
		default:
			break;
		}
	}
}
