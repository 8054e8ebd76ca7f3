/*
 * Robolectric tests of the tunnel's packet rules. They cover how RelayThread frames IP packets
 * passed between two PipeSocketImpl sockets, its split-DNS decision, and how MIVpnService judges
 * the gateway's handshake response. Packets are built by IpPackets from fixed device and peer
 * addresses. Each test installs MIVpnService first, because the relay is built around that service
 * and the handshake check is one of its methods.
 */
package com.elrero.centaur.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrero.centaur.android.host.AndroidHost;
import com.elrero.centaur.android.host.IpPackets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the tunnel rests on: packet framing on the relay and the gateway handshake's answer. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    private static final byte[] DEVICE = {10, 7, 0, 2};
    private static final byte[] PEER = {10, 9, 8, 7};

    /** A relay that writes every packet to one out socket. */
    private static Thread relay(SocketTunnelInterface in, SocketTunnelInterface out) {
        // With the TUN_TO_SENTRY direction, packets written into in are expected to come out on
        // out.
        Thread thread = new Thread(new RelayThread(AndroidHost.service(MIVpnService.class), in, out,
                RelayThread.TrafficDirection.TUN_TO_SENTRY));
        thread.start();
        return thread;
    }

    private static SocketTunnelInterface pipe(String tag) throws Exception {
        SocketTunnelInterface pipe = new PipeSocketImpl(tag);
        pipe.connect(null, null);
        return pipe;
    }

    /**
     * Loops because one read may return fewer bytes than asked. It blocks on the pipe until length
     * bytes arrive, relying on the test timeout if they never do.
     */
    private static byte[] read(SocketTunnelInterface out, int length) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            out.read(buffer);
        }
        return buffer.array();
    }

    @Test(timeout = 20000)
    public void relayJoinsSplitPacketsSeparatesBackToBackOnesAndStopsOnABadLength() throws Exception {
        AndroidHost.install(MIVpnService.class);
        SocketTunnelInterface in = pipe("in");
        SocketTunnelInterface out = pipe("out");
        Thread thread = relay(in, out);
        byte[] first = IpPackets.echoRequest(DEVICE, PEER, 1, 1, "first".getBytes());
        byte[] second = IpPackets.echoRequest(DEVICE, PEER, 1, 2, "second one".getBytes());

        // The first 10 bytes cut the IPv4 header short, so the relay must hold them until the rest
        // arrives; the 200 ms pause keeps the two writes apart.
        in.write(ByteBuffer.wrap(first, 0, 10));
        Thread.sleep(200);
        // The rest of the first packet and the whole second one arrive in a single write, so the
        // relay must use each packet's length to cut them apart.
        ByteBuffer rest = ByteBuffer.allocate(first.length - 10 + second.length);
        rest.put(first, 10, first.length - 10).put(second).flip();
        in.write(rest);

        assertArrayEquals(first, read(out, first.length));
        assertArrayEquals(second, read(out, second.length));

        byte[] bad = Arrays.copyOf(first, first.length);
        // Bytes 2 and 3 hold the IPv4 total length, big-endian. 0 and 4 claim a 4-byte packet,
        // below the 20-byte minimum header, and the relay thread is expected to end.
        bad[2] = 0;
        bad[3] = 4; // shorter than an IPv4 header
        in.write(ByteBuffer.wrap(bad));
        // The join is bounded, so a relay that keeps running fails the assertion instead of
        // hanging the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    /**
     * Builds a DNS query for name and checks that the parser pulled the same question out. It then
     * returns the relay's redirect decision for that request.
     */
    private static boolean redirected(RelayThread relay, String name) {
        SplitDNSRequest request = new SplitDNSRequest();
        relay.parseIPPacket("test", ByteBuffer.wrap(IpPackets.dnsQuery(DEVICE, PEER, 7, name)), request);
        assertEquals(name, request.getQuestion());
        return relay.shouldRedirectDNS(request);
    }

    @Test
    public void dnsQuestionsGoToTheDeviceUnlessTheyEndInASplitDomain() throws Exception {
        AndroidHost.install(MIVpnService.class);
        VpnConfiguration config = new VpnConfiguration();
        // The split domain is given in mixed case. The checks below expect matching to ignore case
        // and respect label boundaries: xcorp.example is redirected, while corp.example,
        // a.corp.example and the single-label intranet are not.
        config.setSplitDomainsList(new ArrayList<>(Arrays.asList("Corp.Example")));
        RelayThread relay = new RelayThread(AndroidHost.service(MIVpnService.class), pipe("in"), pipe("out"),
                RelayThread.TrafficDirection.TUN_TO_SENTRY);
        // The lambda hands the relay this local config instead of one from the app.
        relay.setVpnCfgHolder(() -> config);

        assertTrue(redirected(relay, "www.example.org"));
        assertTrue(redirected(relay, "xcorp.example"));
        assertFalse(redirected(relay, "a.corp.example"));
        assertFalse(redirected(relay, "corp.example"));
        assertFalse(redirected(relay, "intranet"));
    }

    /**
     * Calls the private configureVPNService by reflection with a canned response. It returns null
     * when the service accepts, or the message of the exception it throws when it refuses.
     */
    private static String refusal(String response) throws Exception {
        AndroidHost.install(MIVpnService.class);
        Method configure = MIVpnService.class.getDeclaredMethod("configureVPNService", Object.class, ByteBuffer.class);
        configure.setAccessible(true);
        try {
            configure.invoke(AndroidHost.service(MIVpnService.class), VpnConfiguration.TAG_SENTRY, ByteBuffer.wrap(response.getBytes()));
            return null;
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the method throws, so getCause gives the service's own
            // exception.
            return e.getCause().getMessage();
        }
    }

    @Test
    public void handshakeAnswersThatRefuseTheTunnelGiveTheirReason() throws Exception {
        // Each canned response ends with CRLF CRLF to close the header block; only the status line
        // and headers vary.
        assertEquals("Tunnel is blocked by EMM", refusal("HTTP/1.1 403 Forbidden\r\n\r\n"));
        assertEquals("Sentry responded with code 503. Possible reason is misconfigured Sentry, missing <IP_ANY> service.",
                refusal("HTTP/1.1 503 Unavailable\r\n\r\n"));
        assertEquals("Handshake with VPN server failed with code 302", refusal("HTTP/1.1 302 Found\r\n\r\n"));
        assertEquals("Incorrect HTTP response", refusal("garbage\r\n\r\n"));
        // A 200 status is not enough by itself: an error-code header, or a packet-encoding header
        // other than 1, still refuses the tunnel.
        assertEquals("VPN Server error message: X-ElreRo-App-RspErrorCode: 17",
                refusal("HTTP/1.1 200 OK\r\nX-ElreRo-App-RspErrorCode: 17\r\n\r\n"));
        assertEquals("VPN Server version mismatch. X-ElreRo-App-IpPkt-Encoding: 2 not supported -  1",
                refusal("HTTP/1.1 200 OK\r\nX-ElreRo-App-IpPkt-Encoding: 2\r\n\r\n"));
    }
}
