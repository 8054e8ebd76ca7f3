package com.elrero.centaur.android.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Host stand-in: Robolectric's VpnService, protecting UDP sockets too. As on a phone, protect
 * fails until the user has agreed to the VPN dialog (prepare gives no intent). On this machine no
 * VPN routes a socket's traffic, so every socket already leaves outside the tunnel (the platform
 * reads an Android-only DatagramSocket method).
 */
@Implements(VpnService.class)
public class ShadowHostVpnService extends ShadowVpnService {

    @Override
    @Implementation
    protected boolean protect(Socket socket) {
        return prepare(null) == null;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return prepare(null) == null;
    }
}
