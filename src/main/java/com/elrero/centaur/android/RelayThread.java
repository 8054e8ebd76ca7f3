package com.elrero.centaur.android;

import android.os.Looper;
import android.os.MessageQueue;

import com.elrero.common.MiLog;
import com.elrero.common.utils.UtilHelper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Relays IP packets from one tunnel socket to another, one packet at a time, reassembling packets
 * that arrive split across several reads.
 */
public class RelayThread implements Runnable {
    private static final int IPV6_HDR_LEN = 40;
    private static final int IPV6_ADDR_LEN = 16;
    // constants to avoid magic numbers 
    private static final int IP_HDR_LEN = 20;
    private static final int UDP_HDR_LEN = 8;
    private static final int IP_ADDR_LEN = 4;
    private static final String TAG = "RelayThread";
    private static final int HEXDUMP_LEN = 16;
    /**
     * Twice 65535, so the buffer can hold one largest IPv4 packet left over from a read plus
     * another full one.
     */
    private static final int BUFSZ = 131070;
    private static final int MAC_HDR_LEN = 0;
    /**
     * With MAC_HDR_LEN at 0 this equals one minimal IPv4 header, 20 bytes. GET_HDR needs more than
     * this many bytes before it peeks at the length.
     */
    private static final int HDR_LEN = MAC_HDR_LEN + IP_HDR_LEN;
    /**
     * parseIPPacket returns this instead of a length. The packet has then already been read past
     * and is skipped without being written.
     */
    private static final int DROP_PACKET = -2;
    private final TrafficDirection direction;
    private final SocketProvider provider;
    // the tunnel we are reading from
    private final SocketTunnelInterface inSocket;
    // the tunnel we are writing to, null when the provider hands out the out socket
    private final SocketTunnelInterface outSocket;
    // buffer used to read data off the inSocket 
    private final ByteBuffer buffer;
    // the position where the current packet starts in buffer
    private int packetStart;
    // state of the processing of the current packet
    private ProcessingState currentState = ProcessingState.GET_HDR;
    // source and destination address / port and protocol of the received packet
    private InetSocketAddress srcSA, dstSA;
    private int proto;
    private MIVpnService vpnService;
    private String tag = TAG;

    public void setVpnCfgHolder(IVPNConfigHolder vpnCfgHolder) {
        this.vpnCfgHolder = vpnCfgHolder;
    }

    private IVPNConfigHolder vpnCfgHolder;

    public enum TrafficDirection {
        TUN_TO_SENTRY("device -> server"),
        SENTRY_TO_TUN("server -> device");
        private String name;
        private TrafficDirection(String s) {
            name = s;
        }
        public String toString() {
            return name;
        }
    }

    /**
     * This interface creates sockets to an external server
     */
    public interface SocketProvider {
        SocketTunnelInterface getCacheSocket();
        SocketTunnelInterface getOutSocket(TrafficDirection direction, InetSocketAddress srcSA,
                InetSocketAddress dstSA, int proto);
        void usingLooper(Looper l);
        void closeInSocket();
    }
     
    private enum ProcessingState {
        START, GET_HDR, GET_DATA, GET_DNS, END
    };

    /**
     * RelayThread Constructor, the out socket for each packet is taken from a provider
     * @param service - the parent VPN service
     * @param in      - the socket to read data from
     * @param out     - a SocketProvider that hands out the socket to write each packet to, chosen by
     *                  direction, source and destination address and protocol
     * @param direct  - the traffic direction, used in the logging statements
     */
    public RelayThread(MIVpnService service, SocketTunnelInterface in, SocketProvider out, TrafficDirection direct) {
        // provider is set and outSocket is null, so every packet's out socket comes from
        // getOutSocket.
        provider = out;
        inSocket = in;
        outSocket = null;
        direction = direct;
        buffer = ByteBuffer.allocate(BUFSZ);
        vpnService = service;
        setVpnCfgHolder(service);
    }

    /**
     * RelayThread Constructor, all packets are written to a single out socket
     * @param service - the parent VPN service
     * @param in      - the socket to read data from
     * @param out     - the socket to write the data to
     * @param direct  - the traffic direction, used in the logging statements
     */
    public RelayThread(MIVpnService service, final SocketTunnelInterface in, final SocketTunnelInterface out,
            TrafficDirection direct) {
        // the provider has no cache socket and closes the in socket on its own; every packet goes
        // to outSocket
        provider = new SocketProvider() {
            public SocketTunnelInterface getCacheSocket() {
                return null;
            }
            public SocketTunnelInterface getOutSocket(TrafficDirection direction, InetSocketAddress srcSA,
                    InetSocketAddress dstSA, int proto) {
                return out;
            }
            public void usingLooper(Looper l) {
            }
            public void closeInSocket() {
                in.close();
            }
        };
        inSocket = in;
        outSocket = out;
        direction = direct;
        buffer = ByteBuffer.allocate(BUFSZ);
        vpnService = service;
        setVpnCfgHolder(service);
    }

    /**
     * run() relays data by calling runOnce() for as long as it returns true, either in a loop for a
     * blocking inSocket or from a Looper file descriptor listener otherwise.
     */
    public void run() {
        // From here on, log lines carry the in socket's tag rather than the class TAG.
        tag = (String) inSocket.getTag();
        MiLog.i(tag, "Started relay thread #" + android.os.Process.myTid() + " (" + tag + ") for " + direction);

        // read any data waiting in the cache socket first and pass it on to the inSocket
        SocketTunnelInterface cacheSocket = provider.getCacheSocket();
        if (null != cacheSocket) {
            try {
                int len = cacheSocket.read(buffer);
                if (MiLog.isVerboseEnabled()) {
                    MiLog.v(tag, "Read cached len: " + len);
                }
                // Whatever the cache socket returned is written back into the in socket before
                // relaying starts. clear() in finally then leaves the buffer empty for the first
                // real read.
                inSocket.write((ByteBuffer) buffer.flip());
            } catch (IOException ioe) {
                MiLog.reportException(tag, ioe);
            } finally { // priming read complete
                buffer.clear();
            }
        }

        if (inSocket.isBlocking()) {
            // loop over run once while socket is not EOS, or errored.
            while (runOnce());
        } else {
            // get the inSocket's file descriptor
            FileDescriptor sfd = inSocket.getFD();

            // A non-blocking socket is driven by this thread's Looper. The provider is told which
            // Looper is in use so it can post work onto it.
            Looper.prepare();
            provider.usingLooper(Looper.myLooper());

            // now set up the event callback for input on the inSocket
            Looper.myQueue().addOnFileDescriptorEventListener(sfd, MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT,
                    new MessageQueue.OnFileDescriptorEventListener() {
                        @Override
                        public int onFileDescriptorEvents(FileDescriptor fd, int events) {
                            if (0 != (events & MessageQueue.OnFileDescriptorEventListener.EVENT_ERROR))
                                MiLog.w(TAG, tag + " get error event on FD event listener");
                            // Returning 0 unregisters this listener, so a false from runOnce stops
                            // further input callbacks.
                            return runOnce() ? MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT : 0;
                        }
                    });

            // Now have prepared the loop... start looping!
            Looper.loop();
            // one final run once to catch any leftover bytes in the inSocket.
            runOnce();
        }
    }

    /**
     * Reads once from the in socket and writes out every complete packet now in the buffer.
     * Returns false after end of stream, a read error, a framing error or shutdown. Any
     * RelayThreadException either triggers a tunnel reconnect or, during shutdown, stops the
     * tunnel.
     */
    private boolean runOnce() {
        boolean result = false;
        try {
            // The buffer is full but still holds no complete packet, so a read could never make
            // progress. Treat this as a stream error.
            if (buffer.position() == buffer.capacity()) {
                throw new RelayThreadException(TrafficDirection.SENTRY_TO_TUN == direction,
                        "No space left in buffer, buffer: " + buffer);
            }

            int len;
            try {
                len = inSocket.read(buffer);
                if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                    MiLog.v(tag, "\nread len: " + len);
                }
            } catch (IOException ioe) {
                provider.closeInSocket();
                throw new RelayThreadException(TrafficDirection.SENTRY_TO_TUN == direction, ioe.toString());
            }

            if (vpnService.isShutdownTunnel()) {
                MiLog.i(tag, "VPN is shutting down, exiting thread");
            } else {
                // Zero or a negative count is treated as end of stream. The in socket is closed
                // and the reconnect path below runs.
                if (len <= 0) { // End of Stream found, bail....
                    provider.closeInSocket();
                    throw new RelayThreadException(TrafficDirection.SENTRY_TO_TUN == direction, "Found EOS, closing outer tunnel");
                } else { // still connected, add to buffer and call writeIPPackets
                    // Flip by hand to cover everything read so far. writeFullIPPacket then moves
                    // position to packetStart itself.
                    buffer.limit(buffer.position());
                    buffer.position(0);
                    // On true, every byte was used. Later data starts at offset 0 again.
                    if (writeFullIPPacket(buffer)) { // all data enqueued, reset to start
                        buffer.clear();
                        packetStart = 0;
                    } else { // a partial packet is left, wait for more bytes
                        // compact once past half of the buffer, otherwise keep reading after the data
                        if (buffer.position() > buffer.capacity() / 2) {
                            // compact() moves the partial packet to offset 0, which is why
                            // packetStart is reset. Below half the buffer, new data is appended
                            // after the existing bytes instead, and packetStart keeps pointing
                            // into the buffer.
                            buffer.compact();
                            packetStart = 0;
                        } else {
                            buffer.position(buffer.limit());
                            buffer.limit(buffer.capacity());
                        }
                        if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                            MiLog.v(tag, "Get more data from socket, buffer: " + buffer + " packetStart: "
                                    + packetStart);
                        }
                    }
                }
                result = true;
            } // !VpnService.shutdownTunnel
        } catch (RelayThreadException e) {
            if (!vpnService.isShutdownTunnel()) {
                if (!vpnService.isRestarting(tag)) {
                    MiLog.i(tag, "socket status change " + direction + ": '" + e.getMessage() + "'");
                    // Reference comparison with the tag constant. If the OS TUN interface is
                    // already gone, reconnecting it is skipped.
                    if (tag == VpnConfiguration.TAG_OS_TUN && vpnService.getOsTunIntfFD() == null) {
                        MiLog.i(tag, "Donot connectTunnel because TUN interface has been closed for reasons.");
                    } else {
                        vpnService.connectTunnel(tag, false);
                    }
                } else {
                    MiLog.v(tag, "service is already restating");
                }
            } else { // Looks like we are in shutdown, don't call for service restart!
                MiLog.d(tag, "closing tunnel " + direction + "; " + e.getMessage());
                vpnService.stopTunnel("Closing Tunnel: " + e.getMessage(), true, true);
            }
        }
        return result;
    }

    /**
     * write all full packets in the current buffer out to the out socket.
     * Packets are written until there is no more data or only a partial packet is left.
     * Return false if we are waiting for more bytes to show up.
     * @param buffer
     * @return true if all data in the buffer has been processed
     * @throws RelayThreadException 
     */
    private boolean writeFullIPPacket(ByteBuffer buffer) throws RelayThreadException {
        // packet start can be 0 or non-zero
        buffer.position(packetStart);
        int ipLen = 0;
        SplitDNSRequest dnsReq = null;
        
        while (buffer.hasRemaining()) {
            switch (currentState) {
                case GET_HDR:
                    if (buffer.remaining() > HDR_LEN) {
                        buffer.position(buffer.position() + MAC_HDR_LEN);
                        if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                            MiLog.v(tag, "Read pkt len from IP hdr, buffer: " + buffer);
                        }
                        // The length comes from the header without moving position. Example: IPv4
                        // total-length bytes 0x05 0xDC give 1500. For IPv6 the result is 40 plus
                        // the payload length.
                        int packetLen = peekPacketLength(buffer);
                        // Anything shorter than a minimal IPv4 header cannot be framed, so the
                        // stream is given up.
                        if (packetLen < IP_HDR_LEN) {
                            throw new RelayThreadException(TrafficDirection.SENTRY_TO_TUN == direction,
                                    "Invalid IP packet length: " + packetLen + " buffer: " + buffer);
                        }
                        if (buffer.remaining() < packetLen) {
                            if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                                MiLog.v(tag, "Need more packet bytes, buffer len: " + buffer.remaining()
                                        + ", packet len: " + packetLen + " buffer: " + buffer);
                            }
                            // The whole packet is not here yet. Resume at its first byte once more
                            // data arrives.
                            packetStart = buffer.position() - MAC_HDR_LEN;
                            return false;
                        }
                        dnsReq = new SplitDNSRequest();
                        srcSA = dstSA = null;
                        proto = 0;
                        int packetPos = buffer.position();
                        int bufferLimit = buffer.limit();
                        // Limit the parser to this one packet, so a short or malformed header
                        // underflows here and never reads into the next packet.
                        buffer.limit(packetPos + packetLen);
                        try {
                            ipLen = parseIPPacket(direction.toString(), buffer, dnsReq);
                        } catch (BufferUnderflowException e) {
                            MiLog.d(tag, "Malformed packet headers, len: " + packetLen + " " + direction);
                            buffer.position(packetPos);
                            dnsReq = new SplitDNSRequest();
                            ipLen = packetLen;
                        } finally {
                            buffer.limit(bufferLimit);
                        }
                        // A dropped IPv6 packet keeps the state at GET_HDR. Position is already
                        // past it, so the loop moves straight to the next header.
                        if (DROP_PACKET != ipLen) {
                            if (dnsReq.isEmpty()) {
                                currentState = ProcessingState.GET_DATA;
                                dnsReq = null;
                            } else { 
                                currentState = ProcessingState.GET_DNS; 
                            }
                        }
                    } else {
                        if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                            MiLog.v(tag, "Need more header bytes, buffer len: " + buffer.remaining() + " buffer: "
                                    + buffer);
                        }
                        packetStart = buffer.position(); // save partial header for next time
                        return false;
                    }
                    break;
                case GET_DATA:
                    // if we are in GET_DATA state, we know we have read in the header, which means
                    // the length is valid
                    if (buffer.remaining() >= ipLen) { // we have all the data
                        if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                            MiLog.v(tag,
                                    "writing bytes: " + ipLen + " " + direction
                                            + HexDump.dumpHexString(buffer.array(), buffer.position(), HEXDUMP_LEN,
                                                    true));
                        }
                        // we do the position update in a finally block, remember current end of packet position
                        int packetEnd = buffer.position() + ipLen;

                        // get the out socket from the provider if we were not given one
                        SocketTunnelInterface outSock;
                        if (null != outSocket) {
                            outSock = outSocket;
                        } else {
                            // srcSA, dstSA and proto are the values parseIPPacket set for this
                            // packet, or null and 0 if it set none.
                            outSock = provider.getOutSocket(direction, srcSA, dstSA, proto);
                        }
                        try {
                            if (TrafficDirection.TUN_TO_SENTRY == direction) {
                                vpnService.perfCntr.incrementNumberOfPacketsSent();
                                vpnService.perfCntr.addNumberOfBytesSent(ipLen);
                           } else {
                               vpnService.perfCntr.incrementNumberOfPacketsRecv();
                               vpnService.perfCntr.addNumberOfBytesRecv(ipLen);
                           }

                            // The packet is still counted and skipped when no out socket is
                            // available.
                            if (null == outSock) { // drop when Sentry/Relay socket is not available
                            } else {
                                int ret = outSock.write(buffer, buffer.position(), ipLen);
                                if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                                    MiLog.v(tag, "written bytes: " + ret + " buffer:" + buffer);
                                }
                            }
                        } catch (IOException e) {
                             if (!vpnService.isRestarting(tag)) {
                                MiLog.e(tag, "Failed to write to: '" + direction + "' " + 
                                        outSock + "  " + e.getMessage());
                             }
                        } finally {
                            // Whether the write succeeds, fails or is skipped, move past this
                            // packet and expect a new header.
                            buffer.position(packetEnd);
                            currentState = ProcessingState.GET_HDR;
                        }
                    } else { // Packet not complete, keep it for next time
                        if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                            MiLog.v(tag, "Need more data bytes, buffer len:" + buffer.remaining() + ", iplen: " + ipLen + " buffer:"
                                    + buffer);
                        }
                        packetStart = buffer.position();
                        // Going back to GET_HDR means the header is parsed again once the rest of
                        // the packet arrives.
                        currentState = ProcessingState.GET_HDR;
                        return false;
                    }
                    break;
                case GET_DNS:
                    if (dnsReq == null) {
                        currentState = ProcessingState.GET_DATA;
                    } else {
                        if (shouldRedirectDNS(dnsReq)) {
                            // A redirected query has been consumed and is never written to the out
                            // socket. Returning false keeps any bytes after it for the next read,
                            // resuming from packetStart with a new header.
                            if (redirectDNS(dnsReq)) {
                                packetStart = buffer.position(); 
                                currentState = ProcessingState.GET_HDR;
                                return false;
                            }
                        }
                        currentState = ProcessingState.GET_DATA;
                        packetStart = buffer.position(); // reset packetStart
                    }
                    break;
                default:
                    MiLog.e(tag, "No such state:" + direction);
                    throw new RelayThreadException(TrafficDirection.SENTRY_TO_TUN == direction, "No such state: " + currentState);
            }
        } // while loop
        if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
            MiLog.v(tag, "Done with buffer processing, buffer: " + buffer);
        }
        return true;
    }

    /**
     * Returns the total length of the IP packet starting at the buffer's position, as given in its header.
     */
    private int peekPacketLength(ByteBuffer buffer) {
        int position = buffer.position();
        if ((buffer.get(position) & 0xF0) == 0x60) {
            return IPV6_HDR_LEN + (buffer.getShort(position + 4) & 0xFFFF);
        }
        // Bytes 2 and 3 of an IPv4 header hold the total length. This is read as a signed short,
        // so lengths above 32767 come out negative and fail the minimum-length check.
        return buffer.getShort(position + 2);
    }

    /**
     * Reads an IP packet header and print out its contents.
     * Returns the IP packet's total length, or DROP_PACKET for IPv6 packets
     */
    protected int parseIPPacket(String tag, ByteBuffer buffer, SplitDNSRequest dnsReq) {
        if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
            MiLog.v(this.tag, "parseIPPacket:" + tag + " buffer: " + buffer);
        }
        // grab the packet start
        int position = buffer.position();
        // get version from first 2 bytes
        int ipVersionEtc = buffer.getShort();
        int ipVersion = ipVersionEtc & 0xF000;
        short ipLen;
        if (ipVersion == 0x6000) { // IPv6
            // check length.  note if IPv 6 has extension headers this may be deceptive
            buffer.getShort(); // skip over the flow label, TC
            int ipLenIPV6 = buffer.getShort() & 0xFFFF;
            int ipNextHeader = buffer.get();
            buffer.get(); // skip the hop count
            byte[] ipSrc = new byte[IPV6_ADDR_LEN];
            byte[] ipDst = new byte[IPV6_ADDR_LEN];
            buffer.get(ipSrc).get(ipDst);
            // skip the payload
            byte[] payload = new byte[ipLenIPV6];
            // Reading the payload moves position to the end of the IPv6 packet. The caller relies
            // on this to skip it.
            buffer.get(payload);
            try {
                MiLog.i(
                        this.tag,
                        "Ignore IPv6 packet from " + InetAddress.getByAddress(ipSrc) + " to "
                                + InetAddress.getByAddress(ipDst) + " proto " + ipNextHeader + " with len "
                                + (ipLenIPV6 + IPV6_HDR_LEN));
            } catch (UnknownHostException e) {
                MiLog.v(
                        this.tag,
                        "Got IPv6 packet !!! "
                                + HexDump.dumpHexString(buffer.array(), position, ipLenIPV6 + IPV6_HDR_LEN, true));
            }
            ipLen = DROP_PACKET;
        } else {
            ipLen = buffer.getShort();
            int ipId = buffer.getShort();
            buffer.getShort(); // DF MF flags + Fragment offset
            buffer.get(); // TTL
            proto = buffer.get();
            buffer.getShort(); // checksum
            byte[] ipSrc = new byte[IP_ADDR_LEN];
            byte[] ipDst = new byte[IP_ADDR_LEN];
            buffer.get(ipSrc, 0, IP_ADDR_LEN);
            buffer.get(ipDst, 0, IP_ADDR_LEN);

            try {
                srcSA = new InetSocketAddress(InetAddress.getByAddress(ipSrc), 0);
                dstSA = new InetSocketAddress(InetAddress.getByAddress(ipDst), 0);
            } catch (UnknownHostException e) {
                dstSA = srcSA = null;
            }
            if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                try {
                    MiLog.v(this.tag, tag + " IP: id=0x" + Integer.toHexString(ipId) + ", len=" + ipLen + ", "
                            + InetAddress.getByAddress(ipSrc) + " -> " + InetAddress.getByAddress(ipDst) + " proto: "
                            + proto + " via tunnel");
                } catch (UnknownHostException e) {
                    MiLog.v(this.tag, tag + " IP: id=0x" + Integer.toHexString(ipId) + ", len=" + ipLen);
                }
            }

            // The capture is written from the packet start, then position goes back to where
            // header parsing stopped.
            if (GlobalState.isTrafficCaptureOn()) {
                if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                    MiLog.v(tag, "pcap " + ipLen + " b " + direction);
                }
                int curPos = buffer.position();
                buffer.position(position);
                MiLog.writePCAPPacket(buffer, ipLen, direction == TrafficDirection.TUN_TO_SENTRY);
                buffer.position(curPos);
            }

            // TCP (6) or UDP with room for the ports
            if ((proto == UtilHelper.IP_PROTO_UDP || proto == 6) && ipLen >= IP_HDR_LEN + 4) {
                // IHL counts 32-bit words. For example, 0x45 gives 5 * 4 = 20 bytes before the TCP
                // or UDP header.
                int offsetUDPHeader = (ipVersionEtc & 0x0F00) >> 8;
                offsetUDPHeader *= 4;
                buffer.position(position + offsetUDPHeader);
                short srcPort = buffer.getShort();
                short dstPort = buffer.getShort();

                try {
                    srcSA = new InetSocketAddress(InetAddress.getByAddress(ipSrc), 0xFFFF & srcPort);
                    dstSA = new InetSocketAddress(InetAddress.getByAddress(ipDst), 0xFFFF & dstPort);
                } catch (UnknownHostException e) {
                    dstSA = srcSA = null;
                }
                if (TrafficDirection.TUN_TO_SENTRY == direction && UtilHelper.IP_PROTO_UDP == proto
                        && ipLen >= IP_HDR_LEN + UDP_HDR_LEN) {
                    short udpLength = buffer.getShort();
                    buffer.getShort(); // UDP checksum
                    // DNS is handled only when the UDP length covers at least its own header and
                    // fits inside the IP packet.
                    if (dstPort == UtilHelper.DNS_PORT && udpLength >= UDP_HDR_LEN && offsetUDPHeader + udpLength <= ipLen) {
                        // The 12-byte DNS header comes next: id, flags, code and four counts.
                        int dnsPosition = buffer.position();
                        short id = buffer.getShort();
                        byte flags = buffer.get();
                        byte code = buffer.get();
                        short questions = buffer.getShort();
                        short answers = buffer.getShort();
                        short authorities = buffer.getShort();
                        short additionalRecords = buffer.getShort();
                        int dnsPayloadPosition = buffer.position();
                        if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                            buffer.position(position);
                            String str = " DNS Header " + direction + "  id=" + Integer.toHexString(id) + " flags="
                                    + flags + " code=" + code + " questions=" + questions + " answers=" + answers
                                    + " authorities=" + authorities + " records=" + additionalRecords + "\nDNS packet: "
                                    + HexDump.dumpHexString(buffer.array(), buffer.position(), ipLen, true);

                            MiLog.v(this.tag, str);
                            // now get back to the questions
                            buffer.position(dnsPayloadPosition);
                        }

                        if (questions != 0) { // parse each one
                            // the for loop starts out at byte 12 of dnsPacket
                            for (short q = 0; q < questions; q++) {
                                String sQName = "";
                                // parse the host name labels
                                while (buffer.remaining() > 0) {
                                    int qNameLen = buffer.get() & 0xFF;
                                    if (qNameLen == 0) {
                                        break;
                                    }
                                    byte[] qName = new byte[qNameLen];
                                    buffer.get(qName, 0, qNameLen);
                                    sQName = sQName + (sQName.isEmpty() ? "" : ".") + new String(qName);
                                }
                                // The name ran to the end of the packet with no room for the
                                // qtype. What has been gathered so far is kept, and the IP length
                                // is returned.
                                if (buffer.remaining() == 0) {
                                    buffer.position(position);
                                    return ipLen;
                                }
                                // skip the qtype
                                buffer.getShort();
                                InetAddress destAddress;
                                try {
                                    destAddress = InetAddress.getByAddress(ipDst);
                                } catch (UnknownHostException e) {
                                    MiLog.e(this.tag,
                                            "IP: id=0x" + Integer.toHexString(ipId) + ", len=" + ipLen);
                                    buffer.position(position);
                                    return ipLen;
                                } 
                                // With several questions, each update overwrites the previous one,
                                // so the last question decides.
                                dnsReq.update(id, ipLen, sQName, srcPort, dstPort, ipSrc, ipDst,
                                        destAddress, buffer, dnsPosition, udpLength - UDP_HDR_LEN);
                                if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                                    MiLog.v(this.tag, "DNS question: " + sQName + " -> "
                                            + destAddress.getHostAddress());
                                }
                            }
                            buffer.position(position);
                            return ipLen;
                        }
                        buffer.position(position);
                    } else {
                        // not a DNS port, reset position back
                        buffer.position(position);
                    }
                } // end of Port reads
                else { // not an outgoing UDP packet
                    buffer.position(position);
                }
            } else { // not a TCP or UDP
                buffer.position(position);
            }
        }
        return ipLen;
    }

    /**
     * Shift the bytes in the provided buffer to be at the front of the buffer
     * @param buffer
     */
    @SuppressWarnings("unused")
    private void reSpaceBuffer(ByteBuffer buffer) {
        if (buffer.position() != 0) {

            // move the packets to the beginning of the buffer
            int len = buffer.remaining();
            MiLog.v(tag, "Move " + len + " bytes to the start of the buffer, buffer: " + buffer);
            byte[] saveBuffer = new byte[len];
            buffer.get(saveBuffer, 0, len);
            buffer.clear();
            packetStart = 0;
            buffer.put(saveBuffer, 0, len);
        }
    }

    /**
     * Returns true when split DNS is configured and the question has a dot but matches none of the
     * split domains. It is false for an empty list or for a question with no dot.
     */
    protected boolean shouldRedirectDNS(SplitDNSRequest dnsReq) {
        boolean result = false;

        if (vpnCfgHolder.getVpnConfig().getSplitDomainsList() == null || vpnCfgHolder.getVpnConfig().getSplitDomainsList().size() == 0) {
            // skip split dns if the list is empty
            if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                MiLog.v(tag, "no split dns configuration");
            }
        } else {
            if (!dnsReq.isEmpty() && (dnsReq.getQuestion().indexOf('.') >= 0)) {
                // the question has a domain part, match it against the split domains
                int searchIndex = -1;
                for (String str : vpnCfgHolder.getVpnConfig().getSplitDomainsList()) {
                    if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
                        MiLog.v(tag, "DNS matching '" + str + "' -'" + dnsReq.getQuestion().toLowerCase() + "'");
                    }
                    searchIndex = dnsReq.getQuestion().toLowerCase().lastIndexOf(str.toLowerCase());
                    // Matches only a whole trailing domain. "corp.example" matches
                    // "a.corp.example" and "corp.example", but not "xcorp.example".
                    if (-1 != searchIndex && (0 >= searchIndex || '.' == dnsReq.getQuestion().charAt(searchIndex - 1))
                            && str.length() + searchIndex == dnsReq.getQuestion().length()) {
                        break;
                    }
                    // not a full domain match
                    searchIndex = -1;
                }
                if (-1 == searchIndex) {
                    if (MiLog.isVerboseEnabled() && MiLog.TV_OFF != MiLog.logTraffic) {
                        MiLog.d(tag, "DNS redirect YES (not VPN) - " + dnsReq.getQuestion() + " -> "
                                + dnsReq.getIpNewDst().getHostAddress());
                    }
                    result = true;
                } else {
                    if (MiLog.isVerboseEnabled() && MiLog.TV_OFF != MiLog.logTraffic) {
                        MiLog.d(tag, "DNS redirect NO (VPN) - " + dnsReq.getQuestion() + " -> "
                                + dnsReq.getIpNewDst().getHostAddress());
                    }
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Sends the query to the mapped DNS server on a pool thread, falling back to the first device
     * DNS server. On success it advances the relay buffer past the whole IP packet.
     */
    private boolean redirectDNS(SplitDNSRequest dnsReq) {
        boolean result = false;
        InetAddress ia = null;
        try {
            ia = vpnService.matchDNS(InetAddress.getByAddress(dnsReq.getIpOriginalDst()));
        } catch (UnknownHostException e) {
            MiLog.d(tag, "redirectDNS: " + e.toString());
            if (vpnService.deviceDNSList.size() > 0) {
                ia = vpnService.deviceDNSList.get(0);
            }
        }
        if (ia == null) {
            MiLog.e(tag, "DNS: mapping is not available, abandon mapping");
        } else {
            // The copy keeps the bytes up to the end of the DNS payload, so the datagram's offset
            // still points at the DNS message.
            DatagramPacket datagramPacket = new DatagramPacket(Arrays.copyOf(dnsReq.getBuffer().array(),
                    dnsReq.getOffsetDNSPacket() + dnsReq.getLengthDNSPacket()), dnsReq.getOffsetDNSPacket(),
                    dnsReq.getLengthDNSPacket(), ia, UtilHelper.DNS_PORT);
            SplitDNS.startDNS(new SplitDNSHandler(vpnService, datagramPacket, dnsReq));
            buffer.position(buffer.position() + dnsReq.getTotalIPLen());
            return true;
        }
        return result;
    }
}
