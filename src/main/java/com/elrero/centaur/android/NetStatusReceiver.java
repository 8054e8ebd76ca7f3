/*
 * Receives network change broadcasts for the VPN service: with debug logging on it logs the action
 * and every extra, then ignores changes reported for the VPN network type and passes any other
 * change to vpnService.handleNetworkChange on a new thread.
 */
package com.elrero.centaur.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.elrero.common.MiLog;

import java.util.Set;

public class NetStatusReceiver extends BroadcastReceiver {

    private MIVpnService vpnService;
    private static final String TAG = "NetworkChangeReceiver";

    public NetStatusReceiver(MIVpnService vpnService) {
        super();
        this.vpnService = vpnService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle ext = intent.getExtras();
        if (ext == null) {
            MiLog.i(TAG, "Network change intent is null");
            return;
        }

        if (MiLog.isDebugEnabled()) {
            Set<String> keys = ext.keySet();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Network change:" + intent.getAction() + "\n");

            for (String key : keys) {
                stringBuilder.append("   " + key);
                stringBuilder.append("=");
                stringBuilder.append(ext.get(key));
                stringBuilder.append("\n");
            }
            MiLog.d(TAG, stringBuilder.toString());
        }

        // getInt yields 0 when networkType is absent, which is not TYPE_VPN, so such broadcasts
        // count as non-VPN changes.
        if (ext.getInt("networkType") == ConnectivityManager.TYPE_VPN) {
            // VPN net change
            MiLog.d(TAG, "VPN network change, no further action");
        } else {
            // Each non-VPN broadcast starts its own thread, so onReceive returns quickly and
            // overlapping changes can run handleNetworkChange at the same time.
            new Thread("Network Change Thread") {

                @Override
                public void run() {
                    vpnService.handleNetworkChange();
                }

            }.start();
        }
    }

}
