/*
 * Holds one VPN profile's JSON config, flags and connection state, and copies the config plus
 * three flags to and from SharedPreferences under fixed keys; state and errMsg are never
 * persisted.
 */
package com.elrero.centaur.android;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

class VpnProfile {

    JSONObject config;
    boolean inKnox;
    int modeFIPS;
    boolean autoRetry;
    CONNSTATE state = CONNSTATE.IDLE;
    String errMsg = "";

    // Connection state machine
    public enum CONNSTATE {
        /**
         * The numeric codes do not follow declaration order: CONNECTED is 4 and DISCONNECTING is
         * 3, so compare getState() values, not ordinal().
         */
        IDLE(1), CONNECTING(2), CONNECTED(4),
        DISCONNECTING(3), FAILED(5), DELETED(6);

        private final int state;
        private CONNSTATE(int state) {
            this.state = state;
        }

        public int getState() {
            return this.state;
        }
    };

    VpnProfile() {
    }

    VpnProfile(JSONObject conf) {
        this.config = conf;
    }

    void exportTo(SharedPreferences preferences){
        SharedPreferences.Editor editor = preferences.edit();
        // config must already be set, because the no-argument constructor leaves it null.
        editor.putString("config", this.config.toString());
        editor.putInt("modeFIPS", this.modeFIPS);
        editor.putBoolean("autoRetry", this.autoRetry);
        editor.putBoolean("inKnox", this.inKnox);
        editor.apply();
    }

    void importFrom(SharedPreferences preferences) throws JSONException {
        // Missing keys fall back to the defaults given, and a malformed stored config throws
        // before any field changes.
        this.config = new JSONObject(preferences.getString("config", "{}"));
        this.modeFIPS = preferences.getInt("modeFIPS", 0);
        this.autoRetry = preferences.getBoolean("autoRetry", false);
        this.inKnox = preferences.getBoolean("inKnox", false);
    }

}
