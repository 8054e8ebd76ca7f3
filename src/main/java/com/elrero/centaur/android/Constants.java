package com.elrero.centaur.android;

/*
 * Class holds  all constants used in VPN project
*/

public final class Constants {
    // Binder  Message Types
    public static final int MSG_CONNECT = 0;

    public static final int MSG_DISCONNECT = 1;

    public static final int MSG_TEXT = 2;

    public static final int MSG_CONNECTED = 3;

    public static final int MSG_CONNECT_ERROR = 4;

    public static final int MSG_USER_CONSENT = 5;

    public static final int MSG_UNBIND = 6;

    public static final int MSG_RETRYING = 7;

    public static final int MSG_UPDATE_CONFIG = 8;

    public static final int MSG_GET_CONFIG = 9;

    public static final int MSG_BIND = 10;

    public static final int MSG_CONNECT_SOCKET = 11;

    public static final int MSG_STARTED = 12;
    public static final int MSG_STOPPED = 13;

    public static final String UPDATE_CONFIGURATIONS = "UPDATE_CONFIGURATIONS";

    public static final String USER_CERTIFICATE_CONSENT = "USER_CERTIFICATE_CONSENT";

    public static final String USER_VPN_CONSENT = "USER_VPN_CONSENT";

    public static final int MSG_UNKNOWN = -1;

    public enum VpnState {
        BOTH_CONNECTED,
        BOTH_DISCONNECTED,
        APPTUNNEL_CONNECTED,
        APPTUNNEL_DISCONNECTED,
        DEVTUNNEL_CONNECTED,
        DEVTUNNEL_DISCONNECTED,
    }

    /**
     * State codes start at 20 so they never overlap the message codes above.
     */
    public static final int STATE_STOPPED = 20;
    public static final int STATE_STARTED = 21;
    public static final int STATE_CONNECTED = 22;
    public static final int STATE_DISCONNECTED = 23;
    public static final int STATE_RETRY = 24;
    public static final int STATE_GETING_CONF = 25;

    /**
     * Order matters if ordinal values are compared or stored: PV_UNKNOWN is first as the default
     * and the error codes come last.
     */
    public enum ValidationStatusCode {
        PV_UNKNOWN,              //<- default value
        PV_OK,                   //<- everything is OK
        PV_OK_WARNING,           //<- everything is great, but you'd better check this out
        PV_DELETED,              //<- profile is marked as deleted
        PV_ERR_INTERNAL_1,       //<- internal error 1
        PV_ERR_INTERNAL_2,       //<- internal error 2
        PV_ERR_INTERNAL_3,       //<-internal error 3
        PV_ERR_WRONG_PROFILE,    //<- requested property set can't be set by such configuration
        PV_ERR_INVALID,          //<- invalid properties set
        PV_ERR_NOT_FOUND,        //<- configuration was not received
        PV_ERR_JSON_FORMAT       //<- wrong JSON format
    }

    /**
     * Private constructor so this holder of constants cannot be instantiated.
     */
    private Constants() {
        // Suppress default constructor for noninstantiablity
    }
}
