package com.elrero.centaur.android.host;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Host stand-in for the device's DNS server: UDP on loopback port 53, answering A queries from the
 * name table it is started with and NXDOMAIN for any other name.
 */
public final class DnsServer implements Closeable {

    private final Map<String, InetAddress> names;
    private final DatagramSocket socket;

    public DnsServer(Map<String, InetAddress> names) throws IOException {
        this.names = names;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53));
        Thread thread = new Thread(this::serve, "device-dns");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] data = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(data, data.length);
                socket.receive(query);
                byte[] reply = answer(ByteBuffer.wrap(data, 0, query.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private byte[] answer(ByteBuffer query) {
        int questionEnd = 12;
        StringBuilder name = new StringBuilder();
        for (int len; (len = query.get(questionEnd++) & 0xFF) != 0; questionEnd += len) {
            name.append(name.length() == 0 ? "" : ".").append(new String(query.array(), questionEnd, len));
        }
        questionEnd += 4; // qtype, qclass
        InetAddress address = names.get(name.toString().toLowerCase());
        ByteBuffer reply = ByteBuffer.allocate(questionEnd + 16);
        reply.put(query.array(), 0, questionEnd);
        reply.putShort(2, (short) (address == null ? 0x8183 : 0x8180));
        reply.putShort(6, (short) (address == null ? 0 : 1));
        if (address != null) {
            // A listed name gets this A record whatever type the query asked for, unlike a real
            // DNS server, which answers an AAAA query for such a name without it.
            reply.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60)
                    .putShort((short) 4).put(address.getAddress());
        }
        byte[] bytes = new byte[reply.position()];
        System.arraycopy(reply.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    @Override
    public void close() {
        socket.close();
    }
}
