/*
 * Starts the push message service whenever this receiver fires, using the version from
 * Utils.getServiceVersion. That version goes under the "pomelo_has_service" extra only when it is
 * 1 or higher, so a result of 0 or below starts the service with no extra.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pushservice.core.PushLMessageService_V1;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

public class PushServiceBootReceiver extends BroadcastReceiver {

	private static final String LOGTAG = LogUtil.makeLogTag(PushServiceBootReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(LOGTAG, "onReceive()...");
		int version = Utils.getServiceVersion(context);
		Intent serviceIntent = PushLMessageService_V1.getIntent();
		if (version >= 1) {
			serviceIntent.putExtra("pomelo_has_service", version);
		}
		context.startService(serviceIntent);
	}

}
