/*
 * Supplies the tunnel socket interface with an in-process pipe instead of a network connection.
 * connect points the inherited cin and cout at the pipe's source and sink, and the read and write
 * overrides delegate to the parent while the empty flag records whether a write has happened since
 * the last read, which hasPackets reports.
 */
package com.elrero.centaur.android;

import android.net.VpnService;

import com.elrero.common.MiLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.concurrent.atomic.AtomicBoolean;

public class PipeSocketImpl extends TcpTunnelSocketImpl
    implements SocketTunnelInterface {
    protected Pipe pipe;
    protected AtomicBoolean empty;
    protected String tag = "";

    /**
     * If opening the pipe fails the error is only reported, leaving pipe and empty null.
     */
    public PipeSocketImpl(Object tag) {
        super(null == tag ? "PipeSocketImpl" : tag, false);
        try {
            pipe = Pipe.open();
            empty = new AtomicBoolean(true);
        } catch (IOException ioe) {
            MiLog.reportException(this.tag, ioe);
        }
    }

    @Override
    public void connect(VpnService vpnService, VpnConfiguration vpnConfig) throws IOException {
        cin = pipe.source();
        cout = pipe.sink();
    }

    @Override
    public void configureBlocking(boolean b) throws IOException {
        pipe.source().configureBlocking(b);
    }

    @Override
    public boolean isBlocking() {
        return pipe.source().isBlocking();
    }

    @Override
    public boolean protect(VpnService vpnService) {
        return false;
    }

    @Override
    public void close() {
        super.close();
        empty.set(true);
        // With pipe null, connect, configureBlocking and isBlocking cannot be used after close.
        pipe = null;
    }

    @Override
    public String getConnInfo() {
        return "PIPE";
    }

    @Override
    public FileDescriptor getFD() {
        return null;
    }

    @Override
    public int write(ByteBuffer buffer, int offset, int length) throws IOException {
        int writeBytes = super.write(buffer, offset, length);
        empty.set(false);
        return writeBytes;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        int writeBytes = super.write(src);
        empty.set(false);
        return writeBytes;
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        int readBytes = super.read(buffer);
        // Any read clears the flag, whatever number of bytes it returned.
        empty.set(true);
        return readBytes;
    }

    public boolean hasPackets() {
        return !empty.get();
    }
}
