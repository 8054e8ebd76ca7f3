package com.elrero.centaur.android.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host stand-in for VpnService.Builder.establish(): brings up a TunDevice and hands the app the
 * descriptor of its end; as on a phone, it gives null until the user has agreed to the VPN dialog.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder realBuilder;

    // The String forms parse with an Android-only InetAddress method; the JVM parses the same.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(null) != null) {
            return null;
        }
        // Unlike on a phone, the addresses, routes and DNS servers added to the builder are not
        // applied to this device.
        TunDevice device = TunDevice.open();
        File placeholder = File.createTempFile("tun", ".fd");
        placeholder.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
        ShadowTunParcelFileDescriptor.attach(pfd, device);
        return pfd;
    }
}
