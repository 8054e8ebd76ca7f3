/*
 * Builds the VPN configuration from the active profile JSON of a KnoxVpnController set through
 * setConfigService. Unlike the EMM path, it neither caches nor waits. A missing controller, an
 * empty profile or any parse failure is thrown at once, with PV_ERR_NOT_FOUND, PV_ERR_INVALID or
 * PV_ERR_JSON_FORMAT.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.os.Bundle;

import com.elrero.common.MiLog;

import org.json.JSONObject;

/**
 * This class handles JSON configuration provided by KNOX
 *
 */

public final class ConfigurationParserKNOX extends ConfigurationParser {
    public static String broadcastAction = "com.elrero.centaur.android.BIND_SERVICE";
    public static String broadcastPermission = "android.permission.BIND_SERVICE";

    public static KnoxVpnController configService;

    public ConfigurationParserKNOX() {
    }

    @Override
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {
        MiLog.d(TAG, "KNOX config parser");

        if (configService == null) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_NOT_FOUND, "Configuration not received from KNOX");
        }
        // The profile is fetched from the controller on every call, so each call sees its current
        // active profile.
        String json = configService.getActiveProfile();
        if (json == null || json.isEmpty()) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "empty configuration");
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            MiLog.d(TAG, "knox json\n: " + jsonObj.toString(4));

            Bundle conf = json2Bundle(jsonObj);
            // The parsed result is returned as is, and unlike the JSON parser no environment
            // switch is made here.
            return parseConfiguration(context, conf);
        } catch (Exception err) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, err.getMessage());
        }
    }

    public static void setConfigService(KnoxVpnController cfgSrv) {
        configService = cfgSrv;
    }
}
