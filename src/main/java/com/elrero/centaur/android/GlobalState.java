/*
 * Serves as the Android Application object and holds process-wide state: the static app context,
 * version and install details, logging and capture switches, and per-instance VPN configuration,
 * profiles and a cached VPN context. onCreate stores the context, installs a crash handler, reads
 * package info and then loads stored user preferences into the static fields, the VpnConfiguration
 * and MiLog. saveUserPrefs writes the same keys back, and resetPrefs clears them and reloads
 * defaults. getMiVpnContext builds its context from profName and vpnProfiles, and setProfName
 * drops the cached context so the next call rebuilds it.
 */
package com.elrero.centaur.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elrero.common.MiLog;
import com.elrero.common.utils.DateUtils;
import com.sec.vpn.knox.GenericVpnContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * global state information for ElreRo
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GlobalState extends Application {

    /**
     * Tag passed to every MiLog call in this class.
     */
    private static final String TAG = "MIGlobalState";

    /**
     * Initialized at construction, so getVpnConfig is non-null by the time onCreate calls
     * loadUserPrefs.
     */
    private VpnConfiguration vpnConfig = new VpnConfiguration();

    public void setVpnConfig(VpnConfiguration vpnConfig) {
        this.vpnConfig = vpnConfig;
    }

    public VpnConfiguration getVpnConfig() {
        return vpnConfig;
    }

    /**
     * Default for captureSnapshotLength, in the same unit as the packetSegmentSize passed to
     * snapshotLength.
     */
    public static final byte DEFAULT_CAPTURE_LIMIT = 64;

    /**
     * The context.
     */
    private static Context miApp;

    private static String version;
    private static String buildDate;
    private static String installDate;
    private static String installPackage;

    public static boolean configFromServiceString;

    /**
     * These fields hold the values loaded by loadUserPrefs and written back by saveUserPrefs.
     */
    public static Boolean logToLogcat = false;
    public static String logcatParams = "";
    public static Boolean logIncludeInEmail = false;
    public static Boolean logViewLogcat = false;
    public static Boolean logInUTC = false;
    public static int logTraffic = MiLog.TV_OFF;
    /**
     * LOG_VIEW_SIZE_DEFAULT is a compile-time constant, so this forward reference already yields
     * 50000 before any preferences are loaded.
     */
    public static int logViewMaxSize = GlobalState.LOG_VIEW_SIZE_DEFAULT;
    public static String warningConfigurationMessage  = "";

    public static boolean isTrafficCaptureOn = false;
    /**
     * A value of 0 or less turns off the cap in snapshotLength.
     */
    public static int captureSnapshotLength = DEFAULT_CAPTURE_LIMIT;

    private static final Boolean LOGTOLOGCAT_DEFAULT = false;
    /**
     * Logcat arguments used when no ADV_LOGCAT_PARAM value is stored.
     */
    private static final String LOGCATPARAMS_DEFAULT = "-v time *:W";
    private static final Boolean LOG_LC_INCLUDE_DEFAULT = false;
    private static final int LOG_VIEW_SIZE_DEFAULT = 50000;
    private static final Boolean LOG_LC_VIEW_DEFAULT = false;
    private static final Boolean LOG_UTC_DEFAULT = false;

    /**
     * Compared case-insensitively with the installed package name in isReleasePackage.
     */
    private static final String PACKAGE_RELEASE = "com.elrero.tunnel.android.release";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so that getContext works for everything later in onCreate; init keeps only
        // the first context it is given.
        init(this);

        // Created only here, so inKnox and getVpnProfiles must not be used before onCreate runs.
        vpnProfiles = Collections.synchronizedMap(new HashMap<String, VpnProfile>());

        // The handler logs and reports the exception, then hands it to the previous default
        // handler, which ends the process as usual.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                MiLog.e(TAG, "Uncaught Exception : " + e + " in thread " + t.getId());
                MiLog.reportException(TAG, e);
                // When no default handler was set before, the exception is only logged and
                // reported.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });

        // Must run before loadUserPrefs, because the default for ADV_LOGCAT depends on
        // installPackage through isReleasePackage.
        extractAppVersion(miApp);
        loadUserPrefs();
        MiLog.i(TAG, "\n\n\n===== Starting with PID " + android.os.Process.myPid() + "=====");
        MiLog.i(TAG, "\n   Version: "+version+"\n   Build Date: "+buildDate+"\n   Install Date: "+installDate+"\n   Package: "+ installPackage);

    }


    /**
     * Keeps the first context it receives; later calls, even with a different context, change
     * nothing.
     */
    public static synchronized void init(Context appContext) {
        if (miApp == null) {
            miApp = appContext;
        }
    }

    /**
     * Throws rather than returning null, so a caller that runs before init fails at once.
     */
    public static Context getContext() {
        if (miApp == null) {
            throw new IllegalStateException("App context was not initialized");
        }
        return miApp;
    }


    /**
     * If getPackageInfo throws, version, installDate, buildDate and installPackage all stay null.
     */
    private void extractAppVersion(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, versionName "2.1" with versionCode 37 gives "2.1 (37)".
            version = pInfo.versionName + " (" + pInfo.versionCode + ")";
            installDate = DateUtils.getDate("yyyy/MM/dd HH:mm:ss", pInfo.lastUpdateTime);
            long bd = DateUtils.getBuildDate(this);
            // A build date of 0 or less leaves buildDate unchanged, which is null on a first run.
            if (bd > 0) {
                buildDate = DateUtils.getDate("yyyy/MM/dd HH:mm:ss", bd);
            }
            installPackage = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            MiLog.e(TAG, "Failed to get app version");
        }
    }

    private static final String USER_PREFS = "USER_PREFS";
    private static final String DEBUG_LOG_LVL = "DEBUG_LOG_LVL";
    private static final String UI_NOTIFICATION_LVL = "UI_NOTIFICATION_LVL";
    private static final String ADV_LOGCAT = "ADV_LOGCAT";
    private static final String ADV_LOGCAT_PARAM = "ADV_LOGCAT_PARAM";
    private static final String ADV_LOGCAT_INCLUDE = "ADV_LOGCAT_INCLUDE";
    private static final String ADV_LOGCAT_VIEW = "ADV_LOGCAT_VIEW";
    private static final String ADV_LOG_VIEW_SIZE = "ADV_LOG_VIEW_SIZE";
    private static final String ADV_LOG_UTC = "ADV_LOG_UTC";
    private static final String ADV_TOAST = "ADV_TOAST";
    private static final String ADV_LOG_TRAFFIC = "ADV_LOG_TRAFFIC";


    /**
     * Writes under the same keys that loadUserPrefs reads, so a save followed by a load gives back
     * the same values.
     */
    public void saveUserPrefs() {
        SharedPreferences preferences = getSharedPreferences(USER_PREFS, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();


        MiLog.v(TAG,"write DEBUG_LOG_LVL:"+getVpnConfig().getDebugLog().toString());
        // The Integer from getDebugLog is unboxed for putInt.
        editor.putInt(DEBUG_LOG_LVL, getVpnConfig().getDebugLog());

        MiLog.v(TAG,"write UI_NTF_LVL:"+getVpnConfig().getUINotificationLevel().toString());
        editor.putInt(UI_NOTIFICATION_LVL, getVpnConfig().getUINotificationLevel());

        MiLog.v(TAG,"write ADV_LOGCAT:"+logToLogcat);
        editor.putBoolean(ADV_LOGCAT, logToLogcat);

        MiLog.v(TAG,"write ADV_LOGCAT_PARAM:"+logcatParams);
        editor.putString(ADV_LOGCAT_PARAM, logcatParams);

        MiLog.v(TAG,"write ADV_LOG_VIEW_SIZE:"+logViewMaxSize);
        editor.putInt(ADV_LOG_VIEW_SIZE, logViewMaxSize);

        MiLog.v(TAG,"write ADV_LOGCAT_INCLUDE:"+logIncludeInEmail);
        editor.putBoolean(ADV_LOGCAT_INCLUDE, logIncludeInEmail);

        MiLog.v(TAG,"write ADV_LOGCAT_VIEW:"+logViewLogcat);
        editor.putBoolean(ADV_LOGCAT_VIEW, logViewLogcat);

        MiLog.v(TAG,"write ADV_TOAST:"+getVpnConfig().getUIToast());
        editor.putBoolean(ADV_TOAST, getVpnConfig().getUIToast());

        MiLog.v(TAG,"write ADV_LOG_UTC:"+logInUTC);
        editor.putBoolean(ADV_LOG_UTC, logInUTC);

        MiLog.v(TAG,"write ADV_LOG_TRAFFIC:"+logTraffic);
        editor.putInt(ADV_LOG_TRAFFIC, logTraffic);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void loadUserPrefs() {
        MiLog.i(TAG, "loadUserPrefs");
        SharedPreferences preferences = getSharedPreferences(USER_PREFS, Context.MODE_MULTI_PROCESS);

        // 0 serves as the "not stored" marker, so a stored 0 is treated as absent and the current
        // debug level is kept.
        Integer dbgLvl = preferences.getInt(DEBUG_LOG_LVL, 0);
        if (dbgLvl!=0) {
            MiLog.setLogLevel(dbgLvl);
            getVpnConfig().setDebugLog(dbgLvl);
            MiLog.v(TAG, "read DEBUG_LOG_LVL:" + dbgLvl.toString());
        }

        // -1 serves as the "not stored" marker for the notification level.
        Integer uiLvl = preferences.getInt(UI_NOTIFICATION_LVL, -1);
        if (uiLvl!=-1) {
            getVpnConfig().setUINotificationLevel(uiLvl);
            MiLog.v(TAG, "read UI_NTF_LVL:" + uiLvl.toString());
        }

        // With no stored value, a non-release package logs to logcat; a null installPackage also
        // counts as non-release, so the default is true.
        logToLogcat = preferences.getBoolean(ADV_LOGCAT, !isReleasePackage());
        MiLog.setOutputToLogcat(logToLogcat);
        logcatParams = preferences.getString(ADV_LOGCAT_PARAM, LOGCATPARAMS_DEFAULT);
        logViewMaxSize = preferences.getInt(ADV_LOG_VIEW_SIZE, LOG_VIEW_SIZE_DEFAULT);
        logIncludeInEmail = preferences.getBoolean(ADV_LOGCAT_INCLUDE, LOG_LC_INCLUDE_DEFAULT);
        logViewLogcat = preferences.getBoolean(ADV_LOGCAT_VIEW, LOG_LC_VIEW_DEFAULT);
        logInUTC = preferences.getBoolean(ADV_LOG_UTC, LOG_UTC_DEFAULT);
        logTraffic = preferences.getInt(ADV_LOG_TRAFFIC, MiLog.TV_OFF);
        MiLog.logInUTC = logInUTC;
        // The stored traffic level reaches MiLog only when a debug level was also stored;
        // otherwise only the static field changes.
        if (dbgLvl!=0) {
            MiLog.logTraffic = logTraffic;
        }

        // Toasts are on unless a stored value turns them off.
        getVpnConfig().setUIToast(preferences.getBoolean(ADV_TOAST, true));
    }

    /**
     * A default debug level falls back to INFO. For traffic logging, "ALL" maps to TV_ALL, "MIN" to
     * TV_MIN and anything else to TV_OFF, ignoring case. trafficVerbose must not be null.
     */
    public void applyDebugLevel() {
        // Uses the current VpnConfiguration values, not the stored preferences; for example, "min"
        // sets TV_MIN and "verbose" sets TV_OFF.
        int debugLog = vpnConfig.getDebugLog();
        String trafficVerbose = vpnConfig.getTrafficVerboseLog();

        if (debugLog==VpnConfiguration.DEBUG_LVL_DEFAULT) {
            debugLog = MiLog.INFO;
        }

        MiLog.setLogLevel(debugLog);
        MiLog.logTraffic=trafficVerbose.equalsIgnoreCase("ALL")?MiLog.TV_ALL:(trafficVerbose.equalsIgnoreCase("MIN")?MiLog.TV_MIN:MiLog.TV_OFF);
        MiLog.setKmiLogDefaults(
                vpnConfig.getDefaultMaxLogSize(),
                vpnConfig.getDefaultMaxNumLogs(),
                vpnConfig.getDefaultMaxPcapSize(),
                vpnConfig.getDefaultMaxNumPcaps()
        );

    }

    /**
     * commit writes synchronously, so the loadUserPrefs call that follows sees the empty file and
     * resets each field to its default. Debug and notification levels in VpnConfiguration keep
     * their current values, because the load skips them when no value is stored.
     */
    public void resetPrefs() {
        SharedPreferences preferences = getSharedPreferences(USER_PREFS, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        loadUserPrefs();
    }


    public static String getBuildDate() {
        return buildDate;
    }

    public static String getInstallDate() {
        return installDate;
    }

    public static String getVersion() {
        return version;
    }


    public static String getInstallPackageName() {
        return installPackage;
    }

    /**
     * Returns false when installPackage is null, since equalsIgnoreCase(null) is false.
     */
    public static boolean isReleasePackage() {
        return PACKAGE_RELEASE.equalsIgnoreCase(installPackage);
    }

    public static String getOSVersion() {
        // Joins the release string, the SDK integer and the os.arch property with dashes, as in
        // "RELEASE-SDK-arch".
        return String.format("%s-%d-%s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, System.getProperty("os.arch"));
    }

    public static boolean isTrafficCaptureOn() {
        return isTrafficCaptureOn;
    }

    /**
     * Every call with true asks MiLog to create a PCAP file; false only clears the flag.
     */
    public static void setTrafficCaptureOn(boolean isOn) {
        isTrafficCaptureOn = isOn;
        if (isTrafficCaptureOn()) {
            MiLog.createPCAPFile();
        }
    }

    /**
     * With a limit of 64, a 1500-sized segment gives 64 and a 40-sized one gives 40; with a limit
     * of 0 the segment size is returned unchanged.
     */
    public static int snapshotLength(int packetSegmentSize) {
        if (captureSnapshotLength > 0 && captureSnapshotLength < packetSegmentSize) {
            return captureSnapshotLength;
        }
        return packetSegmentSize;
    }

    public static int getCaptureSnapshotLength() {
        return captureSnapshotLength;
    }

    /**
     * No range check is made; 0 or a negative value disables the cap in snapshotLength.
     */
    public static void setCaptureSnapshotLength(int limit) {
        GlobalState.captureSnapshotLength = limit;
    }

    // Knox related params
    private String profName = null;
    public String getProfName() { return profName; }
    /**
     * Dropping the cached context makes the next getMiVpnContext call rebuild it for the new
     * profile.
     */
    public void setProfName(String curProfName) { profName = curProfName; miVpnContext = null; }

    // Map of available VPN profiles
    private Map<String, VpnProfile> vpnProfiles;
    public Map<String, VpnProfile> getVpnProfiles() { return vpnProfiles; }
    public void setVpnProfiles(Map<String, VpnProfile> vpnProfiles) { this.vpnProfiles = vpnProfiles; }
    /**
     * Returns false when no profile is stored under profName.
     */
    public boolean inKnox() {
        VpnProfile profile = vpnProfiles.get(profName);
        return profile != null && profile.inKnox;
    }

    // Context of this VPN
    private Context miVpnContext;
    /**
     * Built lazily and cached until setProfName clears it; inside Knox it wraps the app context in
     * a GenericVpnContext set up for profName.
     */
    public Context getMiVpnContext() {
        if (miVpnContext == null) {
            try {
                if (this.inKnox()) {
                    // Knox container usage
                    miVpnContext = new GenericVpnContext(miApp);
                    ((GenericVpnContext)miVpnContext).enableMetaData(false);
                    ((GenericVpnContext)miVpnContext).setGenericVpnParams(profName, true);

                } else {
                    // Outside of Knox, use regular context
                    miVpnContext = miApp;
                }
            } catch (RuntimeException e) {
                // A runtime failure here is taken to mean we are not in a KNOX environment
                MiLog.i(TAG, "Not in KNOX environment?!");
                // The fallback is cached as well, so the Knox setup is not tried again until
                // setProfName clears it.
                miVpnContext = miApp;
            }
        }
        return miVpnContext;
    }

}
