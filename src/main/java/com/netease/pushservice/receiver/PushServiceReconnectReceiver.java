/*
 * Builds a reconnect2 message from the "NetEasePushService" preferences and the NETEASE_DOMAIN
 * manifest meta-data, then sends it to the service action suffixed with the current service
 * version. All stored per-account timestamp and signature pairs go into one string. The domain is
 * paired with the last broadcast and last attachment timestamps, which PushServiceSystemReceiver
 * keeps updated in the same preferences.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.Map;

public class PushServiceReconnectReceiver extends BroadcastReceiver {

	private static final String LOGTAG = LogUtil.makeLogTag(PushServiceReconnectReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.d(LOGTAG, "onReceive()...");

		// get setting parameters from sharedpreference
		SharedPreferences settings = context.getSharedPreferences("NetEasePushService",
				Context.MODE_PRIVATE);
		// check if there is a higher version service running
		int version = Utils.getServiceVersion(context);
		String signatures = "";
		String domain = "";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Scans the meta-data for NETEASE_DOMAIN. If that key is absent, or the package lookup
			// fails, domain stays the empty string and is still sent.
			for (String name : info.metaData.keySet()) {
				if (name.equals("NETEASE_DOMAIN")) {
					domain = (String) info.metaData.get(name);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(LOGTAG, "failed to find package name --> namenotfound exception", e);
		}
		// send reconnect intent
		Intent reconnect_intent = new Intent("netease.pomelo.push.l.messageservice_V" + version);
		Map<String, ?> sp_values = settings.getAll();
		// collect "account:timestamp:signature" entries separated by ';'
		for (String key : sp_values.keySet()) {
			if (key.startsWith("com.netase.pomelo.timestamp_G5")) {
				// A key "com.netase.pomelo.timestamp_G5abc" with value "123" and a stored
				// signature "xyz" contributes "abc:123:xyz;". A missing signature leaves the third
				// field empty.
				String new_key = key.replaceFirst("com.netase.pomelo.timestamp_G5", "");
				signatures += (new_key + ":" + sp_values.get(key)) + ":"
						+ settings.getString("com.netase.pomelo.signature_G5" + new_key, "") + ";";
			}
		}
		// Drops the trailing ';'. With no stored accounts the string stays empty.
		if (!signatures.equals("")) {
			signatures = signatures.substring(0, signatures.length() - 1);
		}
		// Both timestamps default to "0" when they were never stored, giving for example
		// "domain:0".
		String content = Utils
				.transformJSONData(
						MessageType.reconnect2,
						null,
						null,
						Utils.generateUUID(context),
						domain
								+ ":"
								+ settings.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP",
										"0"),
						domain
								+ ":"
								+ settings.getString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP",
										"0"), signatures);
		reconnect_intent.putExtra("pomelo_reconnect_message", content);
		reconnect_intent.putExtra("pomelo_reconnect_domain", domain);
		context.startService(reconnect_intent);
	}

}
