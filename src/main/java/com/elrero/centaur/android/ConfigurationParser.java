/*
 * Turns a key/value configuration, given as a Bundle or as JSON converted into one, into
 * VpnConfiguration records. The confKeys table drives the parse. For each entry, GSField finds a
 * matching field or getter/setter pair on VpnConfiguration by reflection, and the Bundle value is
 * converted according to that member's type (list, String, Integer or Boolean) and written into
 * the record. A global parse then builds tagged sub-configurations: a sentry copy holding the
 * routes, an access record from the accessCommon and accessPlatform JSON sections, and one record
 * per sentryServers entry. Each of these comes from a recursive parse onto a clone. Errors are
 * collected on the record instead of being thrown, and json2Bundle normalises key spelling through
 * correctKeyName.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;
import com.elrero.common.utils.UtilHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationParser
{
    /**
     * Log tag used by every MiLog call in this class.
     */
    protected static final String TAG = "ConfigurationParser";
    /**
     * Cleared by reset(); the parsing code below records its errors on the VpnConfiguration
     * instead of in these fields.
     */
    protected String mValidationErrorMsg = "";
    protected String mValidationWarningMsg = "";
    protected Constants.ValidationStatusCode validationStatusCode;

    /**
     * Keys whose string values hold nested JSON for the access configuration; the common section
     * is parsed first and the platform section is layered on top of it.
     */
    protected final static String ACCESS_COMMON = "accessCommon";
    protected final static String ACCESS_PLATFORM = "accessPlatform";
    /**
     * Key of a Bundle array holding one entry per sentry server; each entry is parsed into its own
     * tagged configuration.
     */
    protected final static String SENTRY_SERVERS = "sentryServers";

    /**
     * Display category of a key; the parsing code in this class does not read it.
     */
    protected enum CfgShow {
        NOT_SHOW,
        SHOW_FOR_TAG,
        SHOW_FOR_DIFF,
        SHOW_IN_GLOBAL
    }

    /**
     * One row of the key table: the Bundle key, the value used when a global parse lacks it, its
     * display category, and the text shown in place of a zero or empty value.
     */
    protected static class CfgEntry {
        public String key;
        public Object defaultValue;
        public CfgShow showInView;
        public String showForZero;

        /**
         * Defaults to global display with "-" as the zero placeholder.
         */
        public CfgEntry(String key, Object defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.showInView = CfgShow.SHOW_IN_GLOBAL;
            this.showForZero = "-";
        }
        public CfgEntry(String key, Object defaultValue, CfgShow showInView) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.showInView = showInView;
            this.showForZero = "-";
        }
        public CfgEntry(String key, Object defaultValue, CfgShow showInView, String showForZero) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.showInView = showInView;
            this.showForZero = showForZero;
        }
    }

    /**
     * Drives parseConfiguration: table order is the order in which values are parsed and numbered
     * in the log. Each key must match a VpnConfiguration field or get/set pair case-insensitively,
     * otherwise it only gets a "uses default value" note. Defaults are cast to the member's type,
     * so list and String members need String defaults, Integer members Integer, and Boolean
     * members Boolean. Example: a global bundle without "MTU" sets the MTU member to
     * VpnConfiguration.DEFAULT_MTU.
     */
    protected CfgEntry[] confKeys = {
        new CfgEntry("Server", null, CfgShow.NOT_SHOW),
        new CfgEntry("AllowedAppList", "", CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("DisallowedAppList", "", CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("AllowBypass", false, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("AddedRoutesList", null, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("DNSResolverIPList", "", CfgShow.SHOW_IN_GLOBAL, "<Server provided IPs>"),
        new CfgEntry("SplitDomainsList", null, CfgShow.SHOW_IN_GLOBAL, "<all DNS requests through VPN>"),
        new CfgEntry("SearchDomainList", "", CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("SentryService", "<IP_ANY>", CfgShow.NOT_SHOW),
        new CfgEntry("SentryPort", VpnConfiguration.DEFAULT_PORT, CfgShow.NOT_SHOW),
        new CfgEntry("Service", "<IP_ANY>", CfgShow.SHOW_FOR_TAG),
        new CfgEntry("Port", VpnConfiguration.DEFAULT_PORT, CfgShow.SHOW_FOR_TAG),
        new CfgEntry("DeviceUUID", null, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("ConfigUUID", null, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("AuthName", null, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("ClientCertAlias", null, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("ServerCertificateCN", null, CfgShow.SHOW_FOR_TAG, "<not provided>"),
        new CfgEntry("ServerCertificateIssuerCN", null, CfgShow.SHOW_FOR_TAG, "<not provided>"),
        new CfgEntry("SentryCertificate", null, CfgShow.NOT_SHOW),
        new CfgEntry("ServerCertificate", null, CfgShow.NOT_SHOW),
        new CfgEntry("DisablePinning", false, CfgShow.SHOW_FOR_TAG),
        new CfgEntry("EnableUserControl", true, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("HideUserControl", false, CfgShow.NOT_SHOW),
        new CfgEntry("UINotificationLevel", 0, CfgShow.NOT_SHOW),
        new CfgEntry("DebugLog", 0, CfgShow.NOT_SHOW),
        new CfgEntry("TrafficVerboseLog", "OFF", CfgShow.NOT_SHOW),
        new CfgEntry("AllowCapture", false, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("TcpIdleTmoMs", VpnConfiguration.DEFAULT_SENTRY_IDLE_TIMEOUT_MSEC, CfgShow.SHOW_FOR_DIFF),
        new CfgEntry("MTU", VpnConfiguration.DEFAULT_MTU, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("DebugInfoRecipient", null, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("quickRetryMaxAttempts", VpnConfiguration.DEFAULT_QUICKRETRYMAXATTEMPTS, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("quickRetryIntervalSec", VpnConfiguration.DEFAULT_QUICKRETRYINTERVALSEC, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("slowRetryIntervalSec", VpnConfiguration.DEFAULT_SLOWRETRYINTERVALSEC, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("appRunningCheckIntervalSec", VpnConfiguration.DEFAULT_APPRUNNINGCHECKINTERVALSEC, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("SplitDNSDeviceIP", null, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("TcpKeepIdleSec", VpnConfiguration.DEFAULT_TCP_KEEPIDLE, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
        new CfgEntry("TcpKeepCount", VpnConfiguration.DEFAULT_TCP_KEEPCNT, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
        new CfgEntry("TcpKeepIntervalSec", VpnConfiguration.DEFAULT_TCP_KEEPINTVL, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
        new CfgEntry("DefaultMaxLogSize", MiLog.KMI_LOG_DEFAULT_MAX_LOG_SIZE, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("DefaultMaxNumLogs", MiLog.KMI_LOG_DEFAULT_MAX_NUM_LOGS, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("DefaultMaxPcapSize", MiLog.KMI_LOG_DEFAULT_MAX_PCAP_SIZE, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("DefaultMaxNumPcaps", MiLog.KMI_LOG_DEFAULT_MAX_NUM_PCAPS, CfgShow.SHOW_IN_GLOBAL),
        new CfgEntry("ServerCertificateOverride", null, CfgShow.NOT_SHOW),
        new CfgEntry("TunIP", null, CfgShow.SHOW_FOR_DIFF, "<not provided>"),
        new CfgEntry("IPRoutes", null, CfgShow.SHOW_FOR_TAG),
        new CfgEntry("RetryOnDemand", false, CfgShow.SHOW_FOR_DIFF),
        new CfgEntry("AllowedIPProtocols", null, CfgShow.SHOW_FOR_DIFF),
        new CfgEntry("InternalDebugOptions", null, CfgShow.SHOW_FOR_DIFF),
    };

    /**
     * The base version always throws PV_ERR_INVALID; a subclass that really produces
     * configurations overrides it.
     */
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {
        throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "not implemented");
    }

    /**
     * Clears messages and sets the status to PV_UNKNOWN before a new validation.
     */
    protected void reset() {
        mValidationErrorMsg = "";
        mValidationWarningMsg = "";
        validationStatusCode = Constants.ValidationStatusCode.PV_UNKNOWN;
    }

    /**
     * Internal method. Used to compare config key we receive with what we expect. For example if
     * we receive a key in different case.
     */
    protected String correctKeyName(String rcvKey)
    {
        // A key that matches no table entry and no legacy name is returned unchanged.
        String corrKey = rcvKey;

        // use configuration keys
        for (CfgEntry cfgEntry: confKeys) {
            // Case-insensitive match to the canonical spelling, e.g. "mtu" becomes "MTU".
            if (cfgEntry.key.equalsIgnoreCase(rcvKey)) {
                corrKey = cfgEntry.key;
            }
        }

        // map legacy key names to the current ones
        if ("SentryService".equalsIgnoreCase(corrKey)) {
            // The legacy renames run after canonical spelling, so "sentryservice" first becomes
            // "SentryService" and then "Service"; only these four names are renamed.
            corrKey = "Service";
        }
        if ("SentryPort".equalsIgnoreCase(corrKey)) {
            corrKey = "Port";
        }
        if ("SentryCertificate".equalsIgnoreCase(corrKey)) {
            corrKey = "ServerCertificate";
        }
        if ("SplitDNSDeviceIP".equalsIgnoreCase(corrKey)) {
            // SplitDNSDeviceIP values end up stored under InternalDebugOptions.
            corrKey = "InternalDebugOptions";
        }

        return corrKey;
    }

    /**
     * Parses the global configuration into a new VpnConfiguration instance.
     */
    protected VpnConfiguration parseConfiguration(Context context, Bundle configuration) {
        // A fresh record, so the global parse starts from VpnConfiguration's own initial values.
        VpnConfiguration cfgrecord = new VpnConfiguration();
        // The global tag turns on defaults for missing keys and the building of tagged
        // sub-configurations.
        return parseConfiguration(context, VpnConfiguration.TAG_GLOBAL, configuration, cfgrecord);
    }

    /**
     * This routine initializes configuration keys from configuration bundle.
     * @param configuration is the Bundle with configuration settings
     * @return instance of the VpnConfiguration, its parsing error state contains the parsing result
     */
    private VpnConfiguration parseConfiguration(Context context, Object keyTag, Bundle configuration, VpnConfiguration cfgrecord)
    {
        // inbundleCnt counts table entries, not Bundle keys, so the numbers in the log follow
        // confKeys order even for keys the Bundle lacks.
        int inbundleCnt = 0;
        String logRcvd = "";

        // reset the error message
        cfgrecord.resetParsingError();

        try {
            // An empty bundle marks the record deleted and returns before setEmpty(false), leaving
            // every other value as it was.
            if (configuration.size() == 0) {
                MiLog.i(TAG, "There are no " + keyTag + " configuration settings, current config is removed");
                cfgrecord.setDeleted(true);
                return cfgrecord;
            }

            logRcvd += "\nParsing '" + configuration.size() + "' " + keyTag + " configuration settings:";
            // The raw dump is built only at debug level or finer; certificate values are left out
            // so the log stays readable.
            if (MiLog.getLogLevel() <= MiLog.DEBUG) {
                String log = keyTag + " configuration Settings in raw format:";
                Set<String> keySet = configuration.keySet();
                for (String key : keySet)
                {
                    // we don't want print certificates here because it is really too long to read in log
                    if (key.contentEquals("SentryCertificate") || key.contentEquals("ServerCertificate")) {
                        log += "\n   " + key;
                    } else {
                        Object obj = configuration.get(key);
                        log += "\n   " + key + " : " + obj.toString();
                    }
                }
                MiLog.d(TAG, log);
            }

            // Lookups use the record's runtime class; GSField.find sees only members declared by
            // that class itself, not inherited ones.
            Class <?> cls = cfgrecord.getClass();
            GSField field;
            Object rawValue;
            // The override certificate is held until every key is parsed, so it replaces the
            // pinning certificate whatever the table order.
            byte[] decodedCertificateOverride = null;
            for(CfgEntry cfgEntry: confKeys) {
                // Reset so an error message for this key never shows the previous key's value.
                rawValue = null;
                inbundleCnt++;
                try {
                    // Field-first lookup: a same-named field is preferred over a getter/setter
                    // pair.
                    field = GSField.find(cls, cfgEntry.key, false/*methodFirst*/);
                    // An unmatched key is not a failure: only a note is appended, and the error
                    // flag stays unset.
                    if (field == null) {
                        cfgrecord.appendParsingError("\nkey '" + cfgEntry.key + "' uses default value.");
                        logRcvd += "\nkey '" + cfgEntry.key + "' uses default value.";
                    }
                    else {
                        rawValue = configuration.get(cfgEntry.key);
                        Class<?> fieldCls = field.getType();
                        // parse string array values like "key1=v1;v2;v3" or "key1=1-2;3-5"
                        if(fieldCls == ArrayList.class) {
                            // List values must be Strings; getString returns null both for a
                            // missing key and for a value of another type.
                            String strVal = configuration.getString(cfgEntry.key);
                            if(strVal == null){
                                // A missing key makes a global parse fall back to the default (an
                                // empty string yields an empty list), while a tagged parse skips
                                // the key so the value inherited from the clone stays.
                                if(keyTag == VpnConfiguration.TAG_GLOBAL) {
                                    if(cfgEntry.defaultValue != null) {
                                        strVal = (String)cfgEntry.defaultValue;
                                    } else {
                                        strVal = "";
                                    }
                                } else {
                                    continue;
                                }
                            }
                            strVal = strVal.trim();
                            ParameterizedType parameterizedType = (ParameterizedType)field.getGenericType();
                            Class<?> elemType = (Class<?>)parameterizedType.getActualTypeArguments()[0];
                            String[] strArr = strVal.split(";");
                            //if string only - store it in array
                            if(elemType == String.class) {
                                try {
                                    ArrayList<String> alStr = new ArrayList<String>();
                                    logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "=";
                                    for(String tmp: strArr){
                                        String s = tmp.trim();
                                        if(s.length() != 0){
                                            alStr.add(s);
                                            logRcvd += " ";
                                            logRcvd += s;
                                        }
                                    }
                                    field.set(cfgrecord, alStr);
                                } catch(IllegalArgumentException e) {
                                    logRcvd += "\n  "+cfgEntry.key+":"+e.getMessage();
                                    cfgrecord.appendParsingError("\n - Value of '"+cfgEntry.key+"' = '"+strVal+"' is invalid");
                                    cfgrecord.setParsingError(true);
                                }
                            } else if (elemType == Integer.class) {
                                try {
                                    ArrayList<Integer> al = new ArrayList<Integer>();
                                    logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "=";
                                    for(String tmp: strArr){
                                        String s = tmp.trim();
                                        if(s.length() != 0){
                                            // Integer.valueOf throws NumberFormatException, an
                                            // IllegalArgumentException, which is caught below; the
                                            // list is assigned only after the loop, so on failure
                                            // the member keeps its prior value and the error flag
                                            // is raised.
                                            Integer i = Integer.valueOf(s);
                                            al.add(i);
                                            logRcvd += " ";
                                            logRcvd += s;
                                        }
                                    }
                                    field.set(cfgrecord, al);
                                } catch(IllegalArgumentException e) {
                                    logRcvd += "\n  "+cfgEntry.key+":"+e.getMessage();
                                    cfgrecord.appendParsingError("\n - Value of '"+cfgEntry.key+"' = '"+strVal+"' is invalid");
                                    cfgrecord.setParsingError(true);
                                }
                            } else if (elemType == VpnConfiguration.VpnRoute.class) {
                                try {
                                    ArrayList<VpnConfiguration.VpnRoute> al = new ArrayList<VpnConfiguration.VpnRoute>();
                                    logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "=";
                                    for(String tmp: strArr){
                                        String s = tmp.trim();
                                        if(s.length() != 0){
                                            // Building a route may throw UnknownHostException,
                                            // handled with the same invalid-value message as the
                                            // other list types.
                                            VpnConfiguration.VpnRoute r = new VpnConfiguration.VpnRoute(s);
                                            al.add(r);
                                            logRcvd += " ";
                                            logRcvd += s;
                                        }
                                    }
                                    field.set(cfgrecord, al);
                                } catch(IllegalArgumentException | UnknownHostException e) {
                                    logRcvd += "\n  "+cfgEntry.key+":"+e.getMessage();
                                    cfgrecord.appendParsingError("\n - Value of '"+cfgEntry.key+"' = '"+strVal+"' is invalid");
                                    cfgrecord.setParsingError(true);
                                }
                            } else if (elemType == InetAddress.class) {
                                try {
                                    ArrayList<InetAddress> al = new ArrayList<InetAddress>();
                                    logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "=";
                                    for(String tmp: strArr){
                                        String s = tmp.trim();
                                        if(s.length() != 0){
                                            // A literal IP address is parsed without a lookup,
                                            // while a host name is resolved through DNS, which can
                                            // block.
                                            InetAddress inaddr = InetAddress.getByName(s);
                                            al.add(inaddr);
                                            logRcvd += " ";
                                            logRcvd += s;
                                        }
                                    }
                                    field.set(cfgrecord, al);
                                } catch(IllegalArgumentException | UnknownHostException e) {
                                    logRcvd += "\n  "+cfgEntry.key+":"+e.getMessage();
                                    cfgrecord.appendParsingError("\n - Value of '"+cfgEntry.key+"' = '"+strVal+"' is invalid");
                                    cfgrecord.setParsingError(true);
                                }
                            }
                        }
                        // parse string values like "key1=v1" or "key1=1234"
                        else if (fieldCls == String.class) {
                            // A String member missing from a global parse gets its default, and a
                            // null default clears the member to null.
                            String strVal = configuration.getString(cfgEntry.key);
                            if(strVal == null){
                                if(keyTag == VpnConfiguration.TAG_GLOBAL) {
                                    if(cfgEntry.defaultValue != null) {
                                        strVal = (String)cfgEntry.defaultValue;
                                    } else {
                                        strVal = null;
                                    }
                                } else {
                                    continue;
                                }
                            }
                            field.set(cfgrecord, strVal);
                            // For certificate members the PEM header and footer are stripped
                            // (replaceAll treats them as regular expressions) and the rest is
                            // Base64-decoded; malformed Base64 throws IllegalArgumentException,
                            // which the per-key catch turns into an invalid-value error.
                            if (field.getName().contentEquals("SentryCertificate") || field.getName().contentEquals("ServerCertificate") || field.getName().contentEquals("ServerCertificateOverride")) {
                                if (!StringUtils.isEmpty(strVal)) {
                                    // remove base64 header and footer to get binary data for certificate
                                    String certBase64 = strVal.replaceAll(VpnConfiguration.BEGIN_CERT, "");
                                    certBase64 = certBase64.replaceAll(VpnConfiguration.END_CERT, "");
                                    byte[] decodedCertificate = Base64.decode(certBase64, Base64.DEFAULT);
                                    // Either pinning key sets the decoded certificate at once;
                                    // ServerCertificate comes after SentryCertificate in confKeys,
                                    // so when both are non-empty it wins.
                                    if (field.getName().contentEquals("SentryCertificate") || field.getName().contentEquals("ServerCertificate")) {
                                        // recording the pinning certificate
                                        cfgrecord.setDecodedSentryCertificate(decodedCertificate);
                                    } else {
                                        // recording the override certificate
                                        decodedCertificateOverride = decodedCertificate;
                                    }
                                    // Certificate contents never reach the log, only "<provided>".
                                    logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "= <provided>";
                                } else {
                                    logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "= ";
                                }
                            } else {
                                logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "=" + field.get(cfgrecord);
                            }
                        }
                        // parse integer values like "key1=123"
                        else if (fieldCls == Integer.class) {
                            // Integer members accept an Integer or a numeric String; any other
                            // type fails the String cast with ClassCastException, caught per key.
                            int i = 0;
                            String strVal;
                            Object objVal = configuration.get(cfgEntry.key);
                            // A missing key in a global parse sets the default, or 0 when the
                            // default is null, and writes no log line.
                            if(objVal == null){
                                if(keyTag == VpnConfiguration.TAG_GLOBAL){
                                    if(cfgEntry.defaultValue != null) {
                                        i = (Integer)cfgEntry.defaultValue;
                                    }
                                    field.set(cfgrecord, i);
                                    continue;
                                } else {
                                    continue;
                                }
                            }
                            Class<?> c = objVal.getClass();
                            if(c == Integer.class){
                                i = (Integer)objVal;
                            } else {
                                strVal = (String)objVal;
                                // A non-numeric string such as "abc" throws NumberFormatException,
                                // so the member keeps its prior value and the error flag is set.
                                i = Integer.parseInt(strVal);
                            }
                            field.set(cfgrecord, i);
                            logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "=" + field.get(cfgrecord);
                        }
                        // parse boolean values like "key1=True"
                        else if (fieldCls == Boolean.class) {
                            // Boolean members accept a String or a Boolean value.
                            boolean b = false;
                            Object objVal = configuration.get(cfgEntry.key);
                            // A tagged parse leaves missing Boolean keys untouched; a global parse
                            // goes on and lands in the final else with the default.
                            if(objVal == null && keyTag != VpnConfiguration.TAG_GLOBAL) {
                                continue;
                            }
                            if(objVal instanceof String) {
                                String strVal = configuration.getString(cfgEntry.key);
                                if(strVal == null) {
                                    field.set(cfgrecord, cfgEntry.defaultValue);
                                    continue;
                                }
                                // Case and surrounding spaces are ignored, so " true " gives true;
                                // anything else, such as "yes", falls back to the default.
                                strVal = strVal.toUpperCase();
                                strVal = strVal.trim();
                                if (strVal.equals("TRUE")) {
                                    b = true;
                                } else if (strVal.equals("FALSE")) {
                                    b = false;
                                } else {
                                    MiLog.d(TAG, "incorrect defaultValue for "+cfgEntry.key+" : "+strVal);
                                    b = (Boolean)cfgEntry.defaultValue;
                                }
                                field.set(cfgrecord, b);
                            }
                            else if(objVal instanceof Boolean) {
                                b = configuration.getBoolean(cfgEntry.key, (Boolean)cfgEntry.defaultValue);
                                field.set(cfgrecord, b);
                            }
                            else {
                                // Any other value type, including a key missing from a global
                                // parse, gets the entry's default.
                                field.set(cfgrecord, cfgEntry.defaultValue);
                            }
                            logRcvd += "\n   " + inbundleCnt + "." + cfgEntry.key + "=" + field.get(cfgrecord);
                        }
                    }
                } catch(IllegalAccessException | RuntimeException e) {
                    // The per-key catch keeps the loop going, so one bad value does not stop the
                    // rest. An InvocationTargetException from a setter is not caught here and ends
                    // the whole parse through the outer handler.
                    cfgrecord.appendParsingError("\n Value of '" + cfgEntry.key + "' = '" + (rawValue == null ? "" : rawValue.toString()) + "' is invalid");
                    cfgrecord.setParsingError(true);
                }
            } // for(CfgEntry cfgEntry: confKeys)

            // The collected per-key log is written once, after every entry is handled.
            MiLog.d(TAG, logRcvd);
            // An override certificate replaces the pinning certificate. Otherwise, only a global
            // parse without an accessCommon section asks AccessPinning to find endpoints for the
            // parsed server.
            if (decodedCertificateOverride != null) {
                // the override certificate is used for pinning
                MiLog.d(TAG, "Pinning Certificate is provided by OverwriteCertificate");
                cfgrecord.setDecodedSentryCertificate(decodedCertificateOverride);
            } else if ((keyTag == VpnConfiguration.TAG_GLOBAL) && !configuration.containsKey(ACCESS_COMMON)) {
                // look up the Access pinning endpoints
                AccessPinning accessPinning = new AccessPinning();
                accessPinning.findAccessEndpoints(context, cfgrecord.getServer(), cfgrecord);
            }

            // extract elements from main config and build the corresponding <tag>:VpnConfiguration instances.
            if(keyTag == VpnConfiguration.TAG_GLOBAL) {
                // for global configuration handle TAGED instances
                ArrayList<VpnConfiguration.VpnRoute> al = cfgrecord.getAddedRoutesList();
                // Sentry instance starts as a copy of the main configuration object cfgrecord
                VpnConfiguration sentryCfgrecord = cfgrecord.clone();

                // move AddedRoutesList addresses to the IPRoutes list
                if(al.isEmpty()){
                    // The sentry copy was cloned before the routes moved. With no added routes it
                    // gets the all-network route; otherwise the added routes go into its IPRoutes
                    // and are cleared from the global record.
                    sentryCfgrecord.getIPRoutes().add(VpnConfiguration.VpnRoute.allNet);
                } else {
                    sentryCfgrecord.getIPRoutes().addAll(al);
                    cfgrecord.getAddedRoutesList().clear();
                }

                // source data for sub-cfgrecord are from main cfgrecord
                VpnConfiguration subCfgrecordCommon = cfgrecord.clone();
                // The access and per-server records are cloned after the added routes were
                // cleared, and subCfgrecord stays null unless accessCommon holds non-empty JSON.
                VpnConfiguration subCfgrecord = null;

                // parse nested entities, if present: the common section comes first, then the platform overrides
                if(configuration.containsKey(ACCESS_COMMON)) {
                    // The common section is parsed onto its own clone in place, since the
                    // recursive parse returns the same record it was given.
                    String str = configuration.getString(ACCESS_COMMON);
                    if(!StringUtils.isEmpty(str)) {
                        JSONObject jo = new JSONObject(str);
                        subCfgrecord = subCfgrecordCommon.clone();
                        parseConfiguration(context, VpnConfiguration.TAG_ACCESS, json2Bundle(jo), subCfgrecord);
                        if(configuration.containsKey(ACCESS_PLATFORM)) {
                            str = configuration.getString(ACCESS_PLATFORM);
                            if(!StringUtils.isEmpty(str)) {
                                jo = new JSONObject(str);
                                // The platform section is parsed onto the same record, so its keys
                                // override the common ones, while keys it lacks keep their common
                                // values.
                                subCfgrecord = parseConfiguration(context, VpnConfiguration.TAG_ACCESS, json2Bundle(jo), subCfgrecord);
                                // The access record is tagged only on this path, where a non-empty
                                // platform section follows the common one.
                                cfgrecord.setTaggedConfiguration(VpnConfiguration.TAG_ACCESS, subCfgrecord);
                            }
                        }
                    }
                }

                // parse SENTRY_SERVERS array
                if(configuration.containsKey(SENTRY_SERVERS)) {
                    // With a server array, the single sentry copy is dropped, and each array entry
                    // is parsed onto its own clone of the common base, tagged TAG_SENTRY#0,
                    // TAG_SENTRY#1 and so on; the key is matched case-sensitively.
                    sentryCfgrecord = null; // Access only
                    Bundle[] b = (Bundle[])configuration.getParcelableArray(SENTRY_SERVERS);
                    for(int i=0; i<b.length; i++) {
                        Bundle b1 = b[i];
                        String key = VpnConfiguration.TAG_SENTRY+"#"+i;
                        VpnConfiguration subCfgrecord1 = subCfgrecordCommon.clone();
                        subCfgrecord1 = parseConfiguration(context, key, b1, subCfgrecord1);
                        cfgrecord.setTaggedConfiguration(key, subCfgrecord1);
                    }
                } else {
                    // Access has the same server as Sentry
                    if(subCfgrecord != null && (StringUtils.isEmpty(sentryCfgrecord.getServer()) || UtilHelper.areEqual(subCfgrecord.getServer(), sentryCfgrecord.getServer()))) {
                        // When an access record exists, the sentry copy is dropped if it has no
                        // server or the same server as the access record.
                        sentryCfgrecord = null;
                    }
                }
                if(sentryCfgrecord != null) {
                    // The sentry copy is tagged only when neither a server array nor a matching
                    // access record replaced it.
                    cfgrecord.setTaggedConfiguration(VpnConfiguration.TAG_SENTRY, sentryCfgrecord);
                }
            }

            // Reached only when no exception escaped the parse.
            cfgrecord.setEmpty(false);
        } catch (Exception e) {
            // Any exception outside the per-key catch, such as malformed accessCommon JSON or a
            // ConfigurationException from json2Bundle, marks the record failed; values already set
            // stay on it.
            MiLog.e(TAG, e.getMessage() + e.toString());
            cfgrecord.setParsingError(true);
            cfgrecord.appendParsingError("\nconfiguration cannot be parsed");

            if (cfgrecord.isParsingError()) {
                final String strLog = logRcvd != null ? logRcvd : "";
                MiLog.e(TAG, "Configuration parsing error:\n" + strLog);
            }
        }

        // Returns the same instance passed in; callers check isParsingError() and the appended
        // text for the outcome.
        return cfgrecord;
    }

    /**
     * No-op hook that a subclass can override to report the parse outcome.
     */
    public void reportConfigStatusToSender(Context context, boolean isError, String errorMsg) {
        // default implementation does nothing.
    }

    /**
     * This class provides access to the object's private members from the parsing code.
     */
    public static class GSField {
        /**
         * Length of the "get"/"set" prefix stripped from method names.
         */
        static final int PREF_LEN = 3;
        /**
         * A GSField holds either a field or a getter/setter pair, as find builds it.
         */
        private Field field;
        private Method getter;
        private Method setter;

        /**
         * setAccessible lets the parser read and write private fields.
         */
        protected GSField(Field f) {
            field = f;
            if(field != null) {
                field.setAccessible(true);
            }
        }

        protected GSField(Method g, Method s) {
            getter = g;
            if(getter != null) {
                getter.setAccessible(true);
            }
            setter = s;
            if(setter != null) {
                setter.setAccessible(true);
            }
        }

        /**
         * The field takes priority over the setter; with neither, the call silently does nothing.
         */
        public void set(Object that, Object value) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
            if(field != null) {
                field.set(that, value);
            }
            else if(setter != null) {
                setter.invoke(that, value);
            }
        }

        /**
         * Returns null when neither a field nor a getter is held.
         */
        public Object get(Object that) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
            if(field != null) {
                return field.get(that);
            }
            else if(getter != null) {
                return getter.invoke(that);
            }
            return null;
        }

        /**
         * For a pair built by find, the getter's return type is used.
         */
        public Class<?> getType() {
            if(field != null) {
                return field.getType();
            }
            else if(getter != null) {
                return getter.getReturnType();
            }
            else if(setter != null) {
                return setter.getParameterTypes()[0];
            }
            return null;
        }

        /**
         * The generic type is what lets the parser read a list's element type.
         */
        public Type getGenericType() {
            if(field != null) {
                return field.getGenericType();
            }
            else if(getter != null) {
                return getter.getGenericReturnType();
            }
            else if(setter != null) {
                return setter.getGenericParameterTypes()[0];
            }
            return null;
        }

        /**
         * Strips the prefix from method names, e.g. "getMTU" gives "MTU", matching how find
         * compared it.
         */
        public String getName() {
            if(field != null) {
                return field.getName();
            }
            else if(getter != null) {
                return getter.getName().substring(PREF_LEN);
            }
            else if(setter != null) {
                return setter.getName().substring(PREF_LEN);
            }
            return null;
        }

        /**
         * Resolves a key name to a field or to a getter/setter pair on one class, comparing names
         * case-insensitively.
         */
        public static GSField find(Class<?> cls, String name, boolean methodFirst) {
            Method g = null;
            Method s = null;
            Field field = null;
            Field[] declaredFields = cls.getDeclaredFields();
            Method[] declaredMethods = cls.getDeclaredMethods();
            // With methodFirst false, the first declared field whose name matches
            // case-insensitively is taken.
            if(!methodFirst) {
                for(Field f: declaredFields){
                    String n = f.getName();
                    if(n.compareToIgnoreCase(name) == 0) {
                        field = f;
                        break;
                    }
                }
            }
            if(field == null) {
                // Every declared method name, minus its first three characters, is compared;
                // "setMtu" and "getMTU" both match "mtu". A matching name with another prefix is
                // ignored, and the loop stops once both accessors are found.
                for(Method m: declaredMethods){
                    String n = m.getName();
                    String n1 = n.substring(PREF_LEN);
                    if(n1.compareToIgnoreCase(name) == 0) {
                        if(n.startsWith("set")) {
                            s = m;
                        }
                        else if(n.startsWith("get")) {
                            g = m;
                        }
                        if(s != null && g != null) {
                            break;
                        }
                    }
                }
            }
            // With methodFirst true, fields are searched only when no complete pair was found.
            if(methodFirst && field == null && (s == null || g == null)) {
                for(Field f: declaredFields){
                    String n = f.getName();
                    if(n.compareToIgnoreCase(name) == 0) {
                        field = f;
                        break;
                    }
                }
            }
            // A field wins; a lone getter or a lone setter is not enough, and find returns null.
            if(field != null) {
                return new GSField(field);
            }
            else if(s != null && g != null) {
                return new GSField(g, s);
            }
            return null;
        }
    }

    /**
     * An inner, non-static class, so an instance needs an enclosing ConfigurationParser. It
     * carries a status code and a message; no message is passed to Exception, so getMessage()
     * returns null.
     */
    public class ConfigurationException extends Exception {
        public Constants.ValidationStatusCode validationStatusCode; // reason of failure
        public String validationErrorMsg;

        public ConfigurationException(Constants.ValidationStatusCode validationStatusCode, String validationErrorMsg) {
            this.validationStatusCode = validationStatusCode;
            this.validationErrorMsg = validationErrorMsg;
        }
    }

    /**
     * Recursively converts a JSON object into a Bundle in the shape parseConfiguration expects.
     */
    protected Bundle json2Bundle(JSONObject jo) throws ConfigurationException
    {
        // A null object gives null, so array elements that are not objects become null Bundle
        // entries.
        if(jo == null){
            return null;
        }

        try {
            Bundle b = new Bundle();
            Iterator<?> keys = jo.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                // The access sections are kept as raw JSON strings under their canonical key names
                // and parsed later by parseConfiguration.
                if(key.equalsIgnoreCase(ACCESS_COMMON)){
                    b.putString(ACCESS_COMMON, jo.optString(key));
                    continue;
                }
                if(key.equalsIgnoreCase(ACCESS_PLATFORM)){
                    b.putString(ACCESS_PLATFORM, jo.optString(key));
                    continue;
                }
                // A nested object becomes a nested Bundle under its key as received, without key
                // correction.
                JSONObject jo1 = jo.optJSONObject(key);
                if(jo1 != null){
                    b.putBundle(key, json2Bundle(jo1));
                    continue;
                }
                JSONArray ja = jo.optJSONArray(key);
                if(ja != null) {
                    // An array becomes a Bundle array, the form read for sentryServers; array keys
                    // are not corrected either.
                    Bundle[] barr = new Bundle[ja.length()];
                    for(int i=0; i<ja.length(); i++) {
                        jo1 = ja.optJSONObject(i);
                        barr[i] = json2Bundle(jo1);
                    }
                    b.putParcelableArray(key, barr);
                    continue;
                }
                // Any other value is stored as a string: Android's org.json coerces numbers and
                // booleans, e.g. 1400 gives "1400" and true gives "true", which the Integer and
                // Boolean branches accept.
                String value = jo.getString(key);
                MiLog.v(TAG, "'"+key+"' = '"+value+"'");
                // The key is corrected after logging, so the log shows the spelling as received.
                key = correctKeyName(key);
                b.putString(key, value);
            }
            return b;
        } catch (Exception e) {
            // Any failure is wrapped as PV_ERR_JSON_FORMAT with the original exception's message.
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, e.getMessage());
        }
    }
}
