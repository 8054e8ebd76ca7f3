/*
 * Coordinates asking the EMM client for configuration and waiting for its answer. askEMMToCall
 * sends a permission-protected broadcast to the client package and marks the shared static state
 * as waiting. waitForConfig polls that state once a second until other code moves it off waiting
 * or the deadline passes. The state is static and shared across instances, while the deadline
 * belongs to each instance, so waitForConfig relies on askEMMToCall having run on the same object.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.content.Intent;

import com.elrero.common.MiLog;

class ConfigurationBroadcastState {
    private final static String TAG = "CfgBroadcastState";
    /**
     * A 5000 ms timeout with 1000 ms sleeps gives about five checks of the state.
     */
    private final int waitMsec = 1000;
    private final int timeoutMsec = 5000;
    private static CFGSTATE broadcastState = CFGSTATE.CFG_NOT_WAITING;
    private int broadcastEndBy;

    public enum CFGSTATE {
        CFG_WAITING_FOR_CALLBACK("WAITING_FOR_CALLBACK"), CFG_NOT_WAITING("NOT_WAITING");

        private String name;

        CFGSTATE(String a) {
            name = a;
        }

        public String toString() {
            return name;
        }
    }

    public ConfigurationBroadcastState() {
        // NOP
    }

    public void askEMMToCall(Context context, String reasonToCall) {
        MiLog.d(TAG, "CONFIG: report to EMM Client to call back for " + reasonToCall);
        Intent intent = new Intent();
        intent.setAction(ConfigurationParserJSON.broadcastAction);

        String bundleID = VPNConfigService.getMobileAtWork(context);
        // Without the client package nothing is sent and neither the state nor the deadline
        // changes.
        if (bundleID == null) {
            MiLog.e(TAG, "M@W is not installed");
        } else {
            MiLog.d(TAG, "CONFIG: ask '" + bundleID + "' for config");
            intent.setPackage(bundleID);
            intent.setClassName(bundleID, VPNConfigService.receiverName);
            // The deadline is stored as the current time truncated to int, and waitForConfig
            // compares against the same truncation.
            broadcastEndBy = ((int) System.currentTimeMillis()) + timeoutMsec;
            // The state is set before sending, so a quick callback that clears it is not
            // overwritten afterwards.
            broadcastState = CFGSTATE.CFG_WAITING_FOR_CALLBACK;
            context.sendBroadcast(intent, ConfigurationParserJSON.broadcastPermission);
        }
    }

    public boolean waitForConfig() {
        boolean success = false;
        MiLog.d(TAG, "CONFIG: waitForConfig from EMM client");
        try {
            MiLog.v(TAG, "CONFIG: " + broadcastEndBy + ":" + ((int) System.currentTimeMillis()));
            // The state is checked before the first sleep, so a state that is already cleared
            // succeeds at once; success means some other code changed the state away from waiting.
            do {
                if (broadcastState != CFGSTATE.CFG_WAITING_FOR_CALLBACK) {
                    MiLog.d(TAG, "CONFIG: waitForConfig done");
                    success = true;
                    break;
                }
                //noinspection BusyWait
                Thread.sleep(waitMsec);
            } while (broadcastEndBy > ((int) System.currentTimeMillis()));
            // On timeout the state is reset to not waiting.
            if (!success) {
                MiLog.d(TAG, "CONFIG: waitForConfig timed out");
                setBroadcastState(CFGSTATE.CFG_NOT_WAITING);
            }
        } catch (Exception e) {
            MiLog.d(TAG, "CONFIG: waitForConfig failed " + (e == null ? e : e.getMessage()));
            broadcastState = CFGSTATE.CFG_NOT_WAITING;
        }
        return success;
    }

    /**
     * Setting NOT_WAITING always applies and returns false; setting WAITING also applies but
     * returns true only when the state was not already waiting, so WAITING while already WAITING
     * returns false.
     */
    public static synchronized boolean setBroadcastState(CFGSTATE newState) {
        boolean success = false;
        MiLog.v(TAG, "current state is " + broadcastState + ", new state set to " + newState);
        if (newState == CFGSTATE.CFG_NOT_WAITING) { // if the app wants to cancel
            broadcastState = newState;
        } else {
            if (broadcastState != CFGSTATE.CFG_WAITING_FOR_CALLBACK) {
                broadcastState = newState;
                success = true;
            } else
                broadcastState = newState;
        }

        return success;
    }

    public static synchronized CFGSTATE getBroadcastState() {
        return broadcastState;
    }
}
