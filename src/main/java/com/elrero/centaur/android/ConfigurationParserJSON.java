/*
 * Supplies the VPN configuration from a JSON string pushed in through setRawJson and kept in
 * static state shared by every instance. getConfiguration tries that stored string first. If it is
 * absent, fails to parse, or yields an empty configuration not marked deleted, it resets, moves
 * any attached VPNConfigService to NEED_CONFIG, asks the EMM client through confState to send a
 * configuration, and parses the stored string again if waitForConfig succeeds.
 * reportConfigStatusToSender records the result on the service, when one is set, and sends the ok
 * or error state back through confState.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.os.Bundle;

import com.elrero.common.MiLog;

import org.json.JSONObject;

/**
 * This class handles JSON configuration which was been sent from EMM client
 *
 */

public final class ConfigurationParserJSON extends ConfigurationParser {
    public static String broadcastAction = "com.elrero.tunnel.config.CALLME";
    public static String broadcastPermission = "com.elrero.tunnel.config.permission";

    public static ConfigurationBroadcastState confState = new ConfigurationBroadcastState();
    private static String rawJson;
    private static VPNConfigService configService;

    public static void setRawJson(String js) {
        if (MiLog.isVerboseEnabled()) {
            MiLog.v(TAG, "json set:\n" + js);
        }
        rawJson = js;
    }

    public ConfigurationParserJSON() {
    }

    @Override
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {
        MiLog.d(TAG, "JSON config parser");

        if (rawJson != null && !rawJson.isEmpty()) {
            VpnConfiguration conf = null;
            try {
                conf = parseJson(context);
            } catch (ConfigurationException e) {
                MiLog.d(TAG, "cached configuration is not usable: " + e.validationErrorMsg);
            }
            // An empty configuration is still returned when it is marked deleted; a null, failed
            // or other empty result falls through to requesting a new one.
            if (conf != null && (!conf.isEmpty() || conf.isDeleted())) {
                return conf;
            } else {
                MiLog.d(TAG, "configuration is empty");
            }
        }

        reset();
        if (configService != null) {
            configService.setCurrentState(VPNConfigService.STATES.NEED_CONFIG);
        }
        confState.askEMMToCall(context, "get config");
        if (confState.waitForConfig()) {
            // rawJson is read again here, so whatever setRawJson stored by now is parsed; unlike
            // the cached attempt above, a failure here reaches the caller as a
            // ConfigurationException.
            return parseJson(context);
        } else {
            MiLog.d(TAG, "CONFIG: json config not received");
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_NOT_FOUND, "Configuration not received from EMM Client");
        }
    }

    @Override
    public void reportConfigStatusToSender(Context context, boolean error, final String message) {
        if (configService != null) {
            configService.setCurrentState(error ? VPNConfigService.STATES.CONFIG_ERROR : VPNConfigService.STATES.CONFIG_OK);
            configService.setErrorMsg(message);
        }
        confState.askEMMToCall(context, "CONFIG: report state to EMM: "
                + (error ? "'error' "+(message == null ? "" : message) : "'ok'"));
    }

    public static void setConfigService(VPNConfigService cfgSrv) {
        configService = cfgSrv;
    }

    public VpnConfiguration parseJson(Context context) throws ConfigurationException {

        if (rawJson == null || rawJson.isEmpty()) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "empty configuration");
        }
        try {
            JSONObject json = new JSONObject(rawJson);

            MiLog.d(TAG, "json\n: " + json.toString(4));

            Bundle conf = json2Bundle(json);
            VpnConfiguration cfg = parseConfiguration(context, conf);
            if (cfg != null) {
                // Only a non-null result switches the app config environment to native.
                AppConfigManager.setCurrentEnvironment(AppConfigManager.ACMTYPE.ACM_NATIVE);
            }
            return cfg;
        } catch (Exception err) {
            // Every exception raised while parsing or building the configuration is rewrapped with
            // PV_ERR_JSON_FORMAT, keeping only its message.
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, err.getMessage());
        }
    }
}
