package com.elrero.centaur.android;

import android.net.Network;

import com.elrero.common.MiLog;
import com.elrero.common.utils.UtilHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Runnable that performs a single split DNS lookup
 */
public class SplitDNSHandler implements Runnable {
  private static final String TAG = "SplitDNSHandler";

  // Number of milliseconds to use when setting the SO_TIMEOUT on the DNS socket.
  private static final int SO_TIMEOUT_MSEC = 30000;
  // receive buffer size for DNS datagram packet
  private static final int RECV_BUFFER_SIZE = 10000;

  DatagramPacket dnsSendPacket;
  DatagramPacket dnsRecvPacket;
  SplitDNSRequest dnsRequest;
  MIVpnService vpnService;
  InetSocketAddress interfaceIP;
  Network activeNetwork;

  /**
   * Constructor
   *
   * @param vpnService Reference to the VpnService
   * @param dnsPacket  DatagramPacket with the DNS Query
   * @param dnsRequest additional information about the DNS query
   */
  public SplitDNSHandler(MIVpnService vpnService, DatagramPacket dnsPacket, SplitDNSRequest dnsRequest) {
    this.dnsRequest = dnsRequest;
    this.dnsSendPacket = dnsPacket;
    this.activeNetwork = vpnService.activeNetwork;
    this.vpnService = vpnService;
    this.interfaceIP = vpnService.interfaceIP;
  }

  /**
   * Issue a DNS Query and return the result via tun.
   */
  @Override
  public void run() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
      MiLog.v(TAG, "DNS Query: " + dnsRequest.getQuestion() + " from " + this.interfaceIP);
    }

    DatagramSocket dnsSocket = null;
    try {
      // The receive buffer is created before any network step, so createIPPacketFromResponse never
      // sees a null packet; after a failed request its length is set to zero.
      this.dnsRecvPacket = new DatagramPacket(new byte[RECV_BUFFER_SIZE], RECV_BUFFER_SIZE);
      // set up socket
      // bind to Network interface in order to return the data via tun
      // so the socket will be initiated from a VPN app.
      dnsSocket = new DatagramSocket(null);
      // Binding to the VPN interface address means the query leaves from the tunnel address;
      // protect then keeps the socket's own traffic out of the VPN so it cannot loop back into
      // tun.
      dnsSocket.bind(interfaceIP);
      vpnService.protect(dnsSocket);
      // A lost reply blocks this thread for up to 30 seconds before makeDNSRequest returns false.
      dnsSocket.setSoTimeout(SO_TIMEOUT_MSEC);
      // ask the nameserver
      if (!makeDNSRequest(dnsSocket)) {
        // Only a message is logged here; no second query is sent, and the empty receive buffer
        // writes nothing to tun.
        MiLog.d(TAG, "DNS attempting second server " + this.dnsSendPacket.getAddress() + " for " + this.dnsRequest.getQuestion());
        this.dnsRecvPacket.setLength(0);
      }
      // create IP packet and send to tun
      createIPPacketFromResponse();
    } catch (Exception e) {
      MiLog.e(TAG, "DNS Manager thread : " + e.toString());
    } finally {
      // clean up socket
      if (dnsSocket != null) {
        try {
          dnsSocket.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * This makes the actual DNS request.
   * Returns false on timeout or error.
   */
  private boolean makeDNSRequest(DatagramSocket dnsSocket) {
    boolean response = true; // store result
    try {
      // Connecting the UDP socket makes receive accept datagrams only from this server address and
      // port.
      dnsSocket.connect(this.dnsSendPacket.getAddress(), this.dnsSendPacket.getPort());
      MiLog.d(TAG, "DNS asking " + this.dnsSendPacket.getAddress() + " for " + this.dnsRequest.getQuestion());
      dnsSocket.send(dnsSendPacket);
      dnsSocket.receive(dnsRecvPacket);

    } catch (SocketTimeoutException ste) {
      MiLog.d(TAG, "DNS request timeout : " + ste.getMessage() + " for " + this.dnsRequest.getQuestion());
      response = false;
    } catch (Exception e) {
      MiLog.e(TAG, "DNS: " + e.getMessage());
      response = false;
    }
    return response;
  }

  /**
   * Creates IPv4 packet from DNS response datagram.
   * Creates new IPv4 header.
   * Writes to tun.
   */
  void createIPPacketFromResponse() {
    // A zero-length reply produces nothing on tun and the client gets no answer.
    if (this.dnsRecvPacket.getLength() == 0) {
      MiLog.i(TAG, "received DNS packet has 0 length");
      return;
    }
    // allocate buffer for final packet: 20 bytes IP + 8 bytes UDP + payload
    int totalIPLen = UtilHelper.IP_HDR_LEN + UtilHelper.UDP_HDR_LEN + this.dnsRecvPacket.getLength();
    ByteBuffer outPacketBuffer = ByteBuffer.allocate(totalIPLen);
    outPacketBuffer.order(ByteOrder.BIG_ENDIAN);

    outPacketBuffer.putShort((short) 0x4500); // version 4, header length 20, no DSCP/ECN
    outPacketBuffer.putShort((short) totalIPLen); // total length
    outPacketBuffer.putShort((short) 0x1234); // Identification
    outPacketBuffer.putShort((short) 0x4000); // flags: reserved, don't frag
    outPacketBuffer.putShort((short) 0x3811); // TTL (56) and UDP protocol (17)
    // Position 10 is remembered so the checksum can be written back after the addresses are known.
    int checksumPosition = outPacketBuffer.position();
    outPacketBuffer.putShort((short) 0x0000); // Header Checksum placeholder
    // The source is the address the client originally queried, so the reply matches the client's
    // outstanding request; both arrays must be 4 bytes for an IPv4 header.
    outPacketBuffer.put(this.dnsRequest.getIpOriginalDst()); // push arbitrary DNS ip as source
    outPacketBuffer.put(this.dnsRequest.getIpSrc()); // push as destination the requesting one
    // simple checksum
    short csum = UtilHelper.calculateSimpleChecksum(outPacketBuffer.array());
    // Transport-Layer header
    outPacketBuffer.putShort(this.dnsRequest.getPortDst()); // UDP source port = DNS port
    outPacketBuffer.putShort(this.dnsRequest.getPortSrc()); // destination port
    outPacketBuffer.putShort((short) (UtilHelper.UDP_HDR_LEN + this.dnsRecvPacket.getLength())); // length DNS packet + UDP header (8 byte)
    // A zero UDP checksum means no checksum is used, which IPv4 allows.
    outPacketBuffer.putShort((short) 0x0000); // ignore checksum
    // now append payload
    int mark = outPacketBuffer.position();
    outPacketBuffer.put(this.dnsRecvPacket.getData(), 0, this.dnsRecvPacket.getLength()); // add DNS resonse payload
    // restore previous position and put DNS request id
    outPacketBuffer.position(mark);
    // The first two payload bytes are the DNS transaction id; they are overwritten with the id of
    // the client's query so the client pairs the reply with its request.
    outPacketBuffer.putShort(this.dnsRequest.getId());
    // write checksum
    // restore previous position
    outPacketBuffer.position(checksumPosition);
    outPacketBuffer.putShort(csum);

    if (MiLog.isVerboseEnabled() && MiLog.TV_ALL == MiLog.logTraffic) {
      MiLog.v(TAG, "DNS new IP Header: " + HexDump.dumpHexString(outPacketBuffer.array(), 0, totalIPLen, true));
    }
    // push packet to local tun interface
    try {
      // flip sets the limit to the last written position, 12, not the full packet; the tun write
      // passes offset and length explicitly instead.
      outPacketBuffer.flip();
      vpnService.getOsTunChannel().write(outPacketBuffer, 0, totalIPLen);
    } catch (IOException e) {
      MiLog.e(TAG, "DNS new IP Header failed: " + e.getMessage());
    }
  }
}
