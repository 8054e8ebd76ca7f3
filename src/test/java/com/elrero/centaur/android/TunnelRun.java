/*
 * Sets up one tunnel test: the constructor starts a VpnGateway, writes a debug config naming the
 * given device id and the gateway's port, and installs the app with MIVpnService registered. Tests
 * may rewrite the config before open(), which builds MainActivity; runUntilShown and screenText
 * read that activity, so they need open() first.
 */
package com.elrero.centaur.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrero.centaur.android.host.AndroidHost;
import com.elrero.centaur.android.host.Launcher;
import com.elrero.centaur.android.host.VpnGateway;

import org.json.JSONObject;
import org.robolectric.Robolectric;


/** Test helper: a gateway stand-in, the app's debug config file pointing at it, and the app opened. */
final class TunnelRun {
    static final String DEVICE = "device-1";

    final VpnGateway gateway;
    MainActivity activity;

    TunnelRun(String deviceId) throws Exception {
        // The gateway is always built for DEVICE, so any other deviceId gives a config for a
        // device this gateway was not built with.
        gateway = new VpnGateway(DEVICE);
        writeConfig(config(deviceId, gateway.port()));
        AndroidHost.install(MIVpnService.class);
    }

    static JSONObject config(String deviceId, int port) throws Exception {
        return Launcher.profile(deviceId, port);
    }

    static void writeConfig(JSONObject config) throws Exception {
        Launcher.writeDebugConfig(config);
    }

    TunnelRun open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return this;
    }

    /** Runs the host until the screen shows the text, or for at most the given time. */
    boolean runUntilShown(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass runs the host 200 ms or more before checking, so a nonpositive time
            // returns false without running at all.
            AndroidHost.run(activity, 200);
            if (screenText().contains(text)) {
                return true;
            }
        }
        return false;
    }

    String screenText() {
        StringBuilder sb = new StringBuilder();
        // Walks the window's views depth first from the decor view, one line per TextView.
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
