package com.elrero.centaur.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrero.centaur.android.host.IpPackets;
import com.elrero.centaur.android.host.TunDevice;
import com.elrero.centaur.android.host.VpnGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    private static final byte[] PEER = {10, 9, 8, 7};

    private static byte[] ping(int sequence) throws Exception {
        return IpPackets.echoRequest(InetAddress.getByName(VpnGateway.TUNNEL_IP).getAddress(), PEER, 7, sequence, "ping".getBytes());
    }

    @Test
    public void switchOnConnectsAndRelaysEchoBothWays() throws Exception {
        TunnelRun run = new TunnelRun(TunnelRun.DEVICE).open();
        assertTrue(run.screenText(), run.runUntilShown("Connected to 127.0.0.1", 20000));

        byte[] request = ping(1);
        TunDevice.current().send(request);
        byte[] reply = TunDevice.current().receive(10000);
        assertNotNull(reply);
        assertArrayEquals(IpPackets.echoReply(request), reply);
    }
}
