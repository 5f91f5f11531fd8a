/*
 * Builds the per-app configuration store in SharedPreferences. Construction loads two classpath
 * properties files into static fields, then copies the app's manifest meta-data strings plus the
 * chosen host, port, SDK version and SDK key into the preferences file named
 * SHARED_PREFERENCE_NAME. getProperty and setProperty then read and write that same file, so they
 * need a fully constructed instance.
 */
package com.netease.pushservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.util.Properties;

public class ConfigManager {

    private final static String LOGTAG = LogUtil.makeLogTag(ConfigManager.class);

    /**
     * Static, so every instance shares it; each new ConfigManager reloads and replaces both tables
     * in init.
     */
    public static Properties codeProps;

    public static Properties configProps;

    /**
     * Filled by loadMetaData; it stays null when the package lookup throws.
     */
    private ApplicationInfo appInfo;
    /**
     * Assigned only in restoreProperties, which runs during construction; getProperty and
     * setProperty rely on it.
     */
    private SharedPreferences sharedPrefs;

    private String host;
    private int port;

    private String sdkVersion;
    private String sdkKey;

    private Context context;

    /**
     * Uses the built-in online host and port from Constants.
     */
    public ConfigManager(Context context) {
        LogUtil.d(LOGTAG, "ConfigManager()...");
        this.host = Constants.ONLINE_HOST;
        this.port = Constants.ONLINE_PORT;
        init(context);
    }

    /**
     * Lets the caller target another server; the values end up in preferences under NETEASE_HOST
     * and NETEASE_PORT.
     */
    public ConfigManager(String host, int port, Context context) {
        LogUtil.d(LOGTAG, "ConfigManager()...");
        this.host = host;
        this.port = port;
        init(context);
    }

    /**
     * The order matters. context must be set before loadMetaData and restoreProperties use it, and
     * configProps must be loaded before restoreProperties reads the SDK version and key from it.
     */
    private void init(Context context) {
        this.context = context;
        codeProps = loadSysProperties(Constants.CODE_PROPERTIES);
        configProps = loadSysProperties(Constants.CONFIG_PROPERTIES);
        restoreProperties(configProps, loadMetaData());
    }

    private ApplicationInfo loadMetaData() {
        LogUtil.d(LOGTAG, "loadProperties()...");
        // 加载应用的meta-data
        try {
            // GET_META_DATA is required, or the returned ApplicationInfo carries no metaData
            // bundle.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            LogUtil.e(LOGTAG, "failed to find package name --> namenotfound exception", ex);
        }
        return appInfo;
    }

    /**
     * The path is absolute on the classpath because of its leading slash. If the resource is
     * absent, load throws, the catch logs it, and the empty Properties is returned, so later
     * lookups yield null.
     */
    private Properties loadSysProperties(String path) {
        LogUtil.d(LOGTAG, "loadSysProperties()...");
        Properties props = null;
        // 加载配置文件
        try {
            props = new Properties();
            InputStream in = ConfigManager.class.getResourceAsStream(path);
            props.load(in);
            in.close();
        } catch (Exception e) {
            LogUtil.e(LOGTAG, "load properties failed --> IOException", e);
        }
        return props;
    }

    private void restoreProperties(Properties props, ApplicationInfo appInfo) {
        LogUtil.d(LOGTAG, "restoreProperties()...");
        this.sdkVersion = props.getProperty(Constants.SDK_VERSION);
        this.sdkKey = props.getProperty(Constants.SDK_KEY);
        this.sharedPrefs = this.context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Each meta-data entry is copied as a string, and an entry whose copy throws is skipped
        // silently.
        for (String key : appInfo.metaData.keySet()) {
            try {
                editor.putString(key, appInfo.metaData.getString(key));
            } catch (Exception e) {
            }
        }
        // These four puts come after the meta-data loop, so they override meta-data entries that
        // use the same key names.
        editor.putString(Constants.NETEASE_HOST, this.host);
        editor.putInt(Constants.NETEASE_PORT, this.port);
        editor.putString(Constants.SDK_VERSION, this.sdkVersion);
        editor.putString(Constants.SDK_KEY, this.sdkKey);
        // commit writes synchronously, so the values are readable as soon as the constructor
        // returns.
        editor.commit();
    }

    public String getProperty(String key) {
        LogUtil.d(LOGTAG, "getProperty()...");
        // A missing key returns the CONFIG_NOT_EXIST sentinel rather than null, so callers must
        // compare against that constant.
        return sharedPrefs.getString(key, Constants.CONFIG_NOT_EXIST);
    }

    public boolean setProperty(String key, String value) {
        LogUtil.d(LOGTAG, "setProperty()...");
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        // Returns commit's result, which is true only when the write reached storage.
        return editor.commit();
    }

}
