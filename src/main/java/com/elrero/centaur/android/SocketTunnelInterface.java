/*
 * Wraps a socket or tunnel that the relay reads packets from and writes them to; the relay casts
 * getTag() to a String, treats a read of zero or less as end of stream, and uses getFD() with a
 * Looper when isBlocking() is false.
 */
package com.elrero.centaur.android;

import android.net.VpnService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface SocketTunnelInterface {
        public Object getTag();
        public void connect(VpnService vpnService, VpnConfiguration vpnCfg) throws IOException;
        public void configureBlocking(boolean mode) throws IOException;
        public boolean isBlocking();
        public FileDescriptor getFD();
        public int read(ByteBuffer buffer) throws IOException;
        public int write(ByteBuffer buffer) throws IOException;
        /**
         * The relay passes the packet's start offset and length here, then sets the buffer
         * position itself afterwards.
         */
        public int write(ByteBuffer buffer, int position, int len) throws IOException;
        public void close();
        public boolean protect(VpnService vpnService);
        public String getConnInfo();
}
