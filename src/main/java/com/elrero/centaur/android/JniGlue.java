/*
 * Declares static native entry points for tunnel setup, SSL and device parameters, the event loop
 * and status queries. The private constructor prevents instances, and no library is loaded here.
 */
package com.elrero.centaur.android;

public final class JniGlue {
    private JniGlue() {
    }

    public static native int init(int logLevel);
    public static native int setupAppTunnel(String tunName, int prefixLength);
    public static native void setSSLParameters(String crt, String key, String keyPwd, boolean valCert);
    public static native void setDeviceParameters(String deviceId, String country);
    public static native void startEventLoop(int tunFd, int appFd);
    public static native String getMessage();
    public static native int getAppTunnelFd();
    public static native String getTunParams();
    public static native Boolean getStatus();

}
