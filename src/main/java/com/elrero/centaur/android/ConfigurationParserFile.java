/*
 * Reads a JSON configuration from a fixed file in the external storage Download folder and
 * converts it to a Bundle. It then starts VPNConfigService and lets the base parser build the
 * VpnConfiguration. A missing file, a read error, empty content and any parse failure each become
 * a ConfigurationException with its own status code.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.elrero.common.MiLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public final class ConfigurationParserFile extends ConfigurationParser {
    /**
     * The path is built once, when the class loads, from the external storage root.
     */
    public static final String CFG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download/MITunnelCfg.json";

    @Override
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {
        MiLog.d(TAG, "FILE config parser");

        final File cfgFile = new File(CFG_PATH);
        byte[] cfgbuf;

        if (!cfgFile.exists()) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_NOT_FOUND, "Configuration not exists from FILE");
        } else {
            cfgbuf = new byte[(int) cfgFile.length()];
        }

        int read;
        try {
            final FileInputStream fis = new FileInputStream(cfgFile);
            read = fis.read(cfgbuf);
            fis.close();
        } catch (IOException ioe) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "Configuration file read error. " + ioe);
        }
        // Only the bytes returned by the single read become the string, decoded with the platform
        // default charset; an empty file reads zero bytes and is rejected below as invalid.
        final String vendorJson = new String(cfgbuf, 0, read);

        if (vendorJson == null || vendorJson.isEmpty()) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "empty configuration");
        }
        try {
            final JSONObject jsonObject = new JSONObject(vendorJson);
            MiLog.d(TAG, "file json\n: " + jsonObject.toString(4));
            final Bundle jsonBundle = json2Bundle(jsonObject);

            // The config service is started before parsing, whatever the parse result turns out to
            // be.
            Intent serviceIntent = new Intent(context, VPNConfigService.class);
            context.startService(serviceIntent);

            return parseConfiguration(context, jsonBundle);
        } catch (Exception e) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, e.getMessage());
        }
    }
}
