package com.elrero.centaur.android.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Host stand-in: Robolectric's VpnService, protecting UDP sockets too. On this machine no VPN
 * routes a socket's traffic, so every socket already leaves outside the tunnel (the platform reads
 * an Android-only DatagramSocket method).
 */
@Implements(VpnService.class)
public class ShadowHostVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
