/*
 * Reacts to package removal and addition broadcasts by reading the register_domain.dat and
 * uninstall.dat property files through FileUtil. On removal, the push service is started after a
 * random delay, but only if this app's task is in the running list and more than one domain is
 * registered. The intent carries either a higher service version or the removed package's domain.
 * On addition, the package's domain is dropped from uninstall.dat if it is listed there, and the
 * file is deleted once it becomes empty.
 */
package com.netease.pushservice.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.netease.pushservice.core.PushLMessageService_V1;
import com.netease.pushservice.utils.Constants;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.List;
import java.util.Set;

public class PushServicePackageReceiver extends BroadcastReceiver {

	private static final String LOGTAG = LogUtil.makeLogTag(PushServicePackageReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.d(LOGTAG, "onReceive()...");

		if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
			LogUtil.d(LOGTAG, "receive remove application broadcast");
			String packages = intent.getDataString();
			// The data string is a package URI such as "package:com.example.app", and substring(8)
			// strips the 8-character "package:" prefix.
			String packageName = packages.substring(8);

			// get all registered application domains
			Set<String> applications = Utils.getAllRegisterDomains();

			// get domain name by package name from register relation file
			String domain = FileUtil.getProperty("register_domain.dat", packageName);

			// check if exist running application, if not, do nothing
			boolean is_running = this.checkIfRunning(context);
			// The running check comes after the file reads, so when no task of this app is in the
			// running list nothing is started.
			if (!is_running) {
				LogUtil.d(LOGTAG, "there is no running application.");
				return;
			}

			// there is no application in list or there is only one application,
			// do not special proceses
			if (domain == null || applications == null || applications.size() == 1) {
			}
			// proceses for uninstall
			else {

				// get register domain name from register relation file again
				domain = FileUtil.getProperty("register_domain.dat", packageName);

				// A version above this library's Constants.SERVICE_VERSION is passed as
				// pomelo_has_service; otherwise the intent carries the domain to uninstall as
				// pomelo_uninstall.
				int version = Utils.getServiceVersion(context);
				Intent serviceIntent = PushLMessageService_V1.getIntent();
				if (version > Constants.SERVICE_VERSION) {
					serviceIntent.putExtra("pomelo_has_service", version);
				} else {
					serviceIntent.putExtra("pomelo_uninstall", domain);
				}

				// add a random delay before starting the service intent
				SystemClock.sleep(Utils.randomWaitTime(Constants.UNINSTALL_WAIT_TIME));
				context.startService(serviceIntent);
			}
		} else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			LogUtil.d(LOGTAG, "receive add application broadcast");

			String packages = intent.getDataString();

			String packageName = packages.substring(8);

			// get domain name by package name from register relation file
			String domain = FileUtil.getProperty("register_domain.dat", packageName);
			// A package with no entry in register_domain.dat has no domain to match against
			// uninstall.dat, so nothing changes.
			if (domain == null) {
				return;
			}

			// get all delayed uninstall applications from uninstall.dat
			Set<String> applications = FileUtil.getValues("uninstall.dat");

			// A null result means there is no uninstall list to update.
			if (applications == null) {
				return;
			}

			// check if re-install
			boolean re_install = false;
			for (String app : applications) {
				if (domain.equals(app)) {
					re_install = true;
					break;
				}
			}
			// delete uninstall app domain from list
			if (re_install) {
				// When the last entry is removed, the file is deleted instead of being rewritten,
				// so no empty uninstall.dat is left behind.
				applications.remove(domain);
				if (applications.size() == 0) {
					FileUtil.deleteFile("uninstall.dat");
				} else {
					FileUtil.writeValues("uninstall.dat", applications);
				}
			}
		}
	}

	/**
	 * Returns true if any of up to 100 running tasks has both its top and base activity in this
	 * app's own package. If the package lookup fails, the name stays empty and no task matches.
	 */
	private boolean checkIfRunning(Context context) {

		LogUtil.d(LOGTAG, "checkIfRunning()...");

		boolean is_running = false;

		String applicationPackage = "";
		try {
			applicationPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.d(LOGTAG, "could not find package name --> NameNotFound exception", e);
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);  
        for (ActivityManager.RunningTaskInfo info : list) {  
            if (info.topActivity.getPackageName().equals(applicationPackage) && info.baseActivity.getPackageName().equals(applicationPackage)) {  
            	is_running = true;
            }  
        }  

		return is_running;
	}

}
