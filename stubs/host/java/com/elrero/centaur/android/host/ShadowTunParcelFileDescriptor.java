package com.elrero.centaur.android.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Host stand-in: Robolectric's ParcelFileDescriptor, except that the one establish() returns
 * carries the TunDevice's descriptor and closing it takes the device down.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {

    private static final Map<ParcelFileDescriptor, TunDevice> DEVICES = new WeakHashMap<>();

    @RealObject
    private ParcelFileDescriptor tunReal;

    static synchronized void attach(ParcelFileDescriptor pfd, TunDevice device) {
        DEVICES.put(pfd, device);
    }

    private static synchronized TunDevice device(ParcelFileDescriptor pfd) {
        return DEVICES.get(pfd);
    }

    @Override
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        TunDevice device = device(tunReal);
        return device != null ? device.appDescriptor() : super.getFileDescriptor();
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        TunDevice device = device(tunReal);
        if (device != null) {
            device.close();
        }
        // On a phone, closing this descriptor takes the tun interface down by itself; here the
        // device's sockets close first, then Robolectric closes the placeholder temp file.
        super.close();
    }
}
