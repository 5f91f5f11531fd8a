/*
 * Drives Android by hand in a fixed order: each step() drains queued service starts into a single
 * PushLMessageService_V1 controller, fires alarms due by the wall clock, idles the main looper,
 * then tears the service down if it stopped itself. The controller is the shared state: null while
 * the service is not running. Whenever it changes, listServices() rebuilds ActivityManager's
 * running list from it plus any added class names. Tests change conditions with setNetwork,
 * setAppRunning and fireAlarm, then poll with await.
 */
package com.netease.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.netease.pushservice.core.PushLMessageService_V1;
import com.netease.pushservice.core.ServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's own part under Robolectric, and nothing of the project's: it starts the service for started
 * intents, answers its binding, lists it as running, fires alarms and runs the main looper.
 */
public class AndroidHost {

    /** Android's rule: implicit service intents are refused only from target SDK 21 (Lollipop) on. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ImplicitServiceIntents extends ShadowContextImpl {
        @Implementation
        @Override
        protected void validateServiceIntent(Intent service) {
            // Below target 21 the platform check is skipped entirely, so start and bind intents
            // without a component are accepted.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                    >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }

    /**
     * Only started intents whose action begins with this prefix reach the service; step() takes
     * every other one off the queue and drops it.
     */
    private static final String SERVICE_ACTION_PREFIX = "netease.pomelo.push.l.messageservice_V";

    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * Class names listed as running besides this service, kept so each rebuild of the list
     * includes them.
     */
    private final List<String> otherServices = new ArrayList<String>();

    /**
     * Null while the service is not running; created by the first delivered intent and cleared on
     * self-stop or shutdown.
     */
    private ServiceController<PushLMessageService_V1> controller;

    private int startId;

    public AndroidHost() {
        // a new process for each test: the app's singleton starts afresh
        ReflectionHelpers.setStaticField(ServiceManager.class, "serviceManager", null);
        // Robolectric registers the manifest's receivers without their <data> elements: restore the
        // package scheme of the manifest's package receiver, or no PACKAGE_* broadcast matches it
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)) {
                receiver.getIntentFilter().addDataScheme("package");
            }
        }
    }

    public PushLMessageService_V1 service() {
        return controller == null ? null : controller.get();
    }

    /** Lists another started service in ActivityManager, e.g. a larger version. */
    public void addRunningService(String className) {
        otherServices.add(className);
        listServices();
    }

    /** Handles what Android would have done by now: started intents, due alarms, the main looper. */
    public void step() {
        Intent intent;
        // Started intents are handled first so the service exists before alarms fire;
        // getNextStartedService removes each intent, so none is delivered twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null && intent.getAction().startsWith(SERVICE_ACTION_PREFIX)) {
                deliver(intent);
            }
        }
        ShadowAlarmManager alarms = shadowOf(alarmManager());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Due means by the real clock: an alarm set for later stays pending until fireAlarm
            // forces it.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                fire(alarm);
            }
        }
        // Runs everything queued on the main thread, which may include the stopSelf the check
        // below looks for.
        shadowOf(Looper.getMainLooper()).idle();
        // A self-stopped service is destroyed and unlisted, after which service() returns null.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
            listServices();
        }
    }

    /** Steps until the condition holds; false when it still fails after the time limit. */
    public boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The condition is tested after every step, even with a zero limit, and the time limit
            // only after a failed test, so a last-moment success still counts; an interrupt gives
            // false.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets time pass for an alarm: fires the pending one whose intent carries this extra. */
    public boolean fireAlarm(String extra) {
        // Fires regardless of its trigger time; returns false when no pending alarm carries the
        // extra.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(extra);
        if (alarm != null) {
            fire(alarm);
        }
        return alarm != null;
    }

    /** The pending alarm whose intent carries this extra, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String extra) {
        // Matches on the extras of the PendingIntent's saved intent and returns the first match in
        // schedule order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra(extra)) {
                return alarm;
            }
        }
        return null;
    }

    /** The app is running (its task listed in ActivityManager) or not. */
    public void setAppRunning(boolean running) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        // One task whose top and base activity are the app's MainActivity; when not running, the
        // list is empty.
        if (running) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = task.baseActivity = new ComponentName(app.getPackageName(), "MainActivity");
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** The device's network goes down or comes back, with Android's connectivity broadcast. */
    public void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means down; the connectivity broadcast lets receivers re-read this
        // state.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The process ends: the service is destroyed. */
    public void shutdown() {
        // Only destroys the service; unlike a self-stop, the running-service list is left as it
        // was.
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Cancelled before sending, so a one-shot alarm leaves the schedule and a later step
        // cannot fire it again; a failed send is rethrown unchecked to fail the test.
        alarmManager().cancel(alarm.operation);
        try {
            alarm.operation.send();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private void deliver(Intent intent) {
        if (controller == null) {
            // The first intent creates the service and registers its onBind result for bindService
            // calls with an intent equal to getIntent(), then lists it as running.
            controller = Robolectric.buildService(PushLMessageService_V1.class, intent).create();
            Intent bind = new Intent(PushLMessageService_V1.getIntent());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, PushLMessageService_V1.class), controller.get().onBind(bind));
            listServices();
        }
        // Every intent, the first included, then goes through onStartCommand with flags 0; two
        // intents give start ids 1 and 2.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void listServices() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
        List<String> names = new ArrayList<String>(otherServices);
        if (controller != null) {
            names.add(PushLMessageService_V1.class.getName());
        }
        for (String name : names) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            info.started = true;
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }
}
