/*
 * Loads pinning certificates bundled under the assets pinning folder and picks one whose file
 * name, without its extension, occurs inside a requested endpoint string. findAccessEndpoints
 * lists the folder, finds the first match and calls getCertFromAssets to read that file, then
 * hands the raw bytes to the VPN configuration.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.content.res.AssetManager;

import com.elrero.common.MiLog;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("WeakerAccess")
public class AccessPinning {
    private static final String TAG = "AccessPinning";

    // folder in assets to find certs
    public final static String ASSETFOLDER = "pinning";

    // Read cert file from assets
    public static byte[] getCertFromAssets(AssetManager assets, String certfile) throws IOException {
        InputStream is = null;
        try {
            // read asset file into byte array
            is = assets.open(ASSETFOLDER + "/" + certfile);
            // The buffer length comes from available(), and a single read call fills it, so the
            // returned array has exactly the length available() reported.
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            return buffer;

        } catch (IOException ex) {
            // failed to extract the cert file from the asset
            MiLog.e(TAG, "failed to extract cert file '" + certfile + "'");
            // The stream is closed on failure too, and the original IOException is rethrown to the
            // caller.
            if (is != null) {
                is.close();
            }
            throw ex;
        }
    }

    //noinspection unused
    public boolean findAccessEndpoints(Context context, String endpoint, VpnConfiguration vpnConfig) {

        MiLog.d(TAG, "findAccessEndpoints: '" + endpoint + "'");

        AssetManager assets = context.getAssets();
        // Lowercasing both the endpoint and each file stem makes the match case-insensitive.
        endpoint = endpoint.toLowerCase();
        try {
            String[] items = assets.list(ASSETFOLDER);
            for (String item : items) {
                int dotpos = item.lastIndexOf(".");
                // dotpos > 0 skips names without a dot and names that start with one, such as
                // '.crt'.
                if (dotpos > 0) {
                    String file = item.substring(0, dotpos).toLowerCase();
                    MiLog.d(TAG, "checking '" + file + "'");
                    // The stem may occur anywhere in the endpoint; for example 'edge1.crt' gives
                    // 'edge1', which is found in 'edge1.corp.local', and the first match in
                    // listing order wins.
                    if (endpoint.lastIndexOf(file) != -1) {
                        MiLog.d(TAG, "matched '" + file + "'");
                        byte[] cert = getCertFromAssets(assets, item);
                        vpnConfig.setDecodedSentryCertificate(cert);
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // A listing or read failure is only logged and falls through to the false return.
            MiLog.d(TAG, "exception: " + e);
        }
        MiLog.d(TAG, "using SentryCertificate KVP for pinning");
        return false;
    }
}
