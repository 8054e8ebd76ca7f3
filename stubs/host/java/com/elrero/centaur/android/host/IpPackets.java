package com.elrero.centaur.android.host;

import java.nio.ByteBuffer;

/**
 * IPv4 packet rules the host stand-ins share: framing by the header's length, the header and
 * ICMP checksums, and ICMP echo requests and replies.
 */
public final class IpPackets {

    public static final int PROTO_ICMP = 1;
    public static final int PROTO_UDP = 17;

    private IpPackets() {
    }

    /** Length of the packet that starts the buffer, or 0 while its header is incomplete. */
    public static int framedLength(byte[] data, int available) {
        if (available < 6) {
            return 0;
        }
        int version = (data[0] >> 4) & 0x0F;
        int field = version == 6 ? 4 : 2;
        int length = ((data[field] & 0xFF) << 8) | (data[field + 1] & 0xFF);
        return version == 6 ? length + 40 : length;
    }

    public static int checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            int high = data[offset + i] & 0xFF;
            int low = i + 1 < length ? data[offset + i + 1] & 0xFF : 0;
            sum += (high << 8) | low;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    /** An IPv4 packet around the payload, with its header checksum. */
    public static byte[] ipv4(byte[] src, byte[] dst, int protocol, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(20 + payload.length);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length))
                .putShort((short) 0x1234).putShort((short) 0).put((byte) 64).put((byte) protocol)
                .putShort((short) 0).put(src).put(dst).put(payload);
        byte[] bytes = packet.array();
        int sum = checksum(bytes, 0, 20);
        bytes[10] = (byte) (sum >> 8);
        bytes[11] = (byte) sum;
        return bytes;
    }

    public static byte[] echoRequest(byte[] src, byte[] dst, int id, int sequence, byte[] data) {
        ByteBuffer icmp = ByteBuffer.allocate(8 + data.length);
        icmp.put((byte) 8).put((byte) 0).putShort((short) 0).putShort((short) id).putShort((short) sequence).put(data);
        byte[] bytes = icmp.array();
        int sum = checksum(bytes, 0, bytes.length);
        bytes[2] = (byte) (sum >> 8);
        bytes[3] = (byte) sum;
        return ipv4(src, dst, PROTO_ICMP, bytes);
    }

    /** A UDP packet to port 53 carrying a DNS query for the A record of the name. */
    public static byte[] dnsQuery(byte[] src, byte[] dst, int id, String name) {
        ByteBuffer udp = ByteBuffer.allocate(8 + 12 + name.length() + 2 + 4);
        // The UDP checksum stays 0, which IPv4 reads as not computed, and the source port is
        // always 40000.
        udp.putShort((short) 40000).putShort((short) 53).putShort((short) udp.capacity()).putShort((short) 0)
                .putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            udp.put((byte) label.length()).put(label.getBytes());
        }
        udp.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return ipv4(src, dst, PROTO_UDP, udp.array());
    }

    /** The echo reply to an ICMP echo request, or null for any other packet. */
    public static byte[] echoReply(byte[] request) {
        int headerLength = (request[0] & 0x0F) * 4;
        if ((request[0] >> 4) != 4 || request[9] != PROTO_ICMP || request[headerLength] != 8) {
            return null;
        }
        byte[] src = new byte[4];
        byte[] dst = new byte[4];
        System.arraycopy(request, 12, src, 0, 4);
        System.arraycopy(request, 16, dst, 0, 4);
        byte[] icmp = new byte[request.length - headerLength];
        System.arraycopy(request, headerLength, icmp, 0, icmp.length);
        // Identifier, sequence and data stay, but the new IP header drops any options the request
        // carried.
        icmp[0] = 0;
        icmp[2] = 0;
        icmp[3] = 0;
        int sum = checksum(icmp, 0, icmp.length);
        icmp[2] = (byte) (sum >> 8);
        icmp[3] = (byte) sum;
        return ipv4(dst, src, PROTO_ICMP, icmp);
    }
}
