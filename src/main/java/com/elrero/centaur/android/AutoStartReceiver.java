/*
 * Reacts to the broadcast by starting MIVpnService, but only when the service is not in retry mode
 * and the user setting has the tunnel enabled; the broadcast action is only logged.
 */
package com.elrero.centaur.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrero.common.MiLog;

// Starts the tunnel service on an auto start broadcast when the tunnel is enabled.
public class AutoStartReceiver extends BroadcastReceiver {
    private static String TAG = "AutoStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MiLog.v(TAG, "Received Auto Start command");

        if (intent != null && intent.getAction() != null) {
            MiLog.v(TAG, "Auto Started by: " + intent.getAction());
        }

        // Returns early while MIVpnService reports that it is restarting, so no start request is
        // sent then.
        if (MIVpnService.isRestarting()) {
            MiLog.d(TAG, "Tunnel is in retry mode. Returning from Auto Start");
            return;
        }

        if(MainActivity.getEnableTunnel(context)) {
            MiLog.d(TAG, "Auto Start is checking Tunnel Service state");
            Intent startServiceIntent = new Intent(context, MIVpnService.class);
            context.startService(startServiceIntent);
        } else
            MiLog.d(TAG, "Tunnel is disabled by user, no further action.");
    }
}
