/*
 * Gates android.util.Log calls by a process-wide minimum priority and builds tags with a shared
 * prefix; only debug, info and error calls are offered.
 */
package com.netease.pushservice.utils;

import android.util.Log;

/**
 * 日志工具类，按设定的等级输出到android.util.Log.
 */
public class LogUtil {

    private static final String LOG_PREFIX = "pushservice_";

    /**
     * 输出日志的最低等级，默认为info.
     */
    private static int level = Log.INFO;

    public static String makeLogTag(Class<?> cls) {
        return LOG_PREFIX + cls.getSimpleName();
    }

    /**
     * Android priorities rise from DEBUG 3 to INFO 4 to ERROR 6, and a call prints when level is
     * at or below its own; with the default INFO, d() is dropped while i() and e() print.
     */
    public static void setLevel(int level) {
        LogUtil.level = level;
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg, tr);
        }
    }
}
