/*
 * Unlike a kernel TUN descriptor, which gives one whole packet per read, both ends here are stream
 * sockets, so writes may arrive split or joined, and receive() rebuilds packets from the IP length
 * field: an IPv4 header whose bytes 2 and 3 hold 0x0054 waits for 84 buffered bytes. Input is not
 * signalled by the kernel either: a daemon thread polls the app's end every 200 ms and calls
 * MessageQueue's private dispatchEvents, by reflection, on the looper that registered that
 * descriptor.
 */
package com.elrero.centaur.android.host;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.SparseArray;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Host stand-in for the kernel's TUN device: a connected pair of local sockets. The app gets one
 * end's descriptor from VpnService.Builder.establish(); a run sends and receives IP packets on the
 * other end. Like the kernel, it wakes the Looper that watches the descriptor for input.
 */
public final class TunDevice {

    private static volatile TunDevice current;

    private final SocketChannel appSide;
    private final SocketChannel peer;
    private final FileDescriptor appFd;
    private final ByteBuffer received = ByteBuffer.allocate(1 << 17);
    private final Selector peerSelector;
    private volatile boolean closed;

    private TunDevice() throws IOException {
        Path path = Files.createTempFile("tun", ".sock");
        Files.delete(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            peer = SocketChannel.open(UnixDomainSocketAddress.of(path));
            appSide = server.accept();
        } finally {
            Files.deleteIfExists(path);
        }
        try {
            Field fd = appSide.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            appFd = (FileDescriptor) fd.get(appSide);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        peer.configureBlocking(false);
        peerSelector = Selector.open();
        peer.register(peerSelector, SelectionKey.OP_READ);
        Thread watcher = new Thread(this::watchInput, "tun-device");
        watcher.setDaemon(true);
        watcher.start();
    }

    static synchronized TunDevice open() throws IOException {
        current = new TunDevice();
        return current;
    }

    /** The device the app established last, or null. */
    public static TunDevice current() {
        return current;
    }

    FileDescriptor appDescriptor() {
        return appFd;
    }

    boolean owns(FileDescriptor fd) {
        return fd == appFd;
    }

    void close() throws IOException {
        closed = true;
        appSide.close();
        peer.close();
        peerSelector.close();
    }

    /** Writes one IP packet into the tun, as an app on the device would send it. */
    public synchronized void send(byte[] packet) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        while (buffer.hasRemaining()) {
            peer.write(buffer);
        }
    }

    /** Reads the next IP packet the app wrote to the tun, or null after the timeout. */
    public byte[] receive(long timeoutMillis) throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                int length = IpPackets.framedLength(received.array(), received.position());
                if (length > 0 && received.position() >= length) {
                    byte[] packet = new byte[length];
                    received.flip();
                    received.get(packet);
                    received.compact();
                    return packet;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                if (peerSelector.select(left) > 0) {
                    peerSelector.selectedKeys().clear();
                    if (peer.read(received) < 0) {
                        return null;
                    }
                }
            }
        }
    }

    /** Tells the Looper that registered the app's descriptor that input is waiting, once per arrival. */
    private void watchInput() {
        try (Selector selector = Selector.open()) {
            appSide.configureBlocking(false);
            appSide.register(selector, SelectionKey.OP_READ);
            while (!closed) {
                if (selector.select(200) == 0) {
                    continue;
                }
                selector.selectedKeys().clear();
                if (!dispatchInput()) {
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            // the device was closed
        }
    }

    private boolean dispatchInput() throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            final MessageQueue queue = looper.getQueue();
            Field recordsField = MessageQueue.class.getDeclaredField("mFileDescriptorRecords");
            recordsField.setAccessible(true);
            SparseArray<?> records;
            synchronized (queue) {
                records = (SparseArray<?>) recordsField.get(queue);
            }
            if (records == null) {
                continue;
            }
            for (int i = 0; i < records.size(); i++) {
                Object record = records.valueAt(i);
                Field descriptor = record.getClass().getDeclaredField("mDescriptor");
                descriptor.setAccessible(true);
                if (descriptor.get(record) == appFd) {
                    final int key = records.keyAt(i);
                    final Method dispatch = MessageQueue.class.getDeclaredMethod("dispatchEvents", int.class, int.class);
                    dispatch.setAccessible(true);
                    final CountDownLatch done = new CountDownLatch(1);
                    boolean posted = new Handler(looper).post(() -> {
                        try {
                            dispatch.invoke(queue, key, MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        } finally {
                            done.countDown();
                        }
                    });
                    return posted && done.await(5, TimeUnit.SECONDS);
                }
            }
        }
        return false;
    }
}
