/*
 * Drives the whole tunnel in Robolectric against a local VpnGateway: each test builds a TunnelRun,
 * may rewrite its config before the app opens, then runs the host in short slices until screen
 * text or gateway counters show the expected state. It then pushes packets through TunDevice and
 * checks the replies, the gateway, the log, the capture file, notifications or alarms. Each wait
 * stops at its first success and fails only at its deadline.
 */
package com.elrero.centaur.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.elrero.centaur.android.host.AndroidHost;
import com.elrero.centaur.android.host.DnsServer;
import com.elrero.centaur.android.host.IpPackets;
import com.elrero.centaur.android.host.TunDevice;
import com.elrero.centaur.android.host.VpnGateway;
import com.elrero.common.MiLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    /**
     * Destination of every echo request, whose source is the tunnel address, so the reply goes
     * from PEER back to the device.
     */
    private static final byte[] PEER = {10, 9, 8, 7};
    private TunnelRun run;

    /**
     * Runs only for tests that created a run. The capture flag is reset by hand because
     * AndroidHost.install clears other static fields of the app but not this one.
     */
    @After
    public void stopGateway() throws Exception {
        if (run != null) {
            AndroidHost.service(MIVpnService.class).stopTunnel("test done", true, false);
            run.gateway.close();
        }
        GlobalState.isTrafficCaptureOn = false;
    }

    private static byte[] ping(int sequence) throws Exception {
        return IpPackets.echoRequest(InetAddress.getByName(VpnGateway.TUNNEL_IP).getAddress(), PEER, 7, sequence, "ping".getBytes());
    }

    /**
     * Waits up to 10 s for one packet back, which must equal the reply IpPackets builds for this
     * request, so the app has to relay in both directions.
     */
    private static void assertEchoRelayed(int sequence) throws Exception {
        byte[] request = ping(sequence);
        TunDevice.current().send(request);
        byte[] reply = TunDevice.current().receive(10000);
        assertNotNull(reply);
        assertArrayEquals(IpPackets.echoReply(request), reply);
    }

    @Test
    public void switchOnConnectsAndRelaysEchoBothWays() throws Exception {
        run = new TunnelRun(TunnelRun.DEVICE).open();
        assertTrue(run.screenText(), run.runUntilShown("Connected to 127.0.0.1", 20000));
        assertEchoRelayed(1);
    }

    @Test
    public void switchOffStopsTunnelAndService() throws Exception {
        run = new TunnelRun(TunnelRun.DEVICE).open();
        assertTrue(run.runUntilShown("Connected to 127.0.0.1", 20000));

        // The switch is on after connecting, so one click turns it off; 1500 ms of host time lets
        // the stop run.
        run.activity.findViewById(R.id.appTunnelOn).performClick();
        AndroidHost.run(run.activity, 1500);

        assertFalse(MainActivity.getEnableTunnel(run.activity));
        assertEquals("Tunnel stopped", ((TextView) run.activity.findViewById(R.id.tunnelStateTextView)).getText().toString());
        assertTrue(shadowOf(AndroidHost.service(MIVpnService.class)).isStoppedBySelf());
    }

    @Test
    public void refusedHandshakeReportsAndRetriesWithNewHandshake() throws Exception {
        run = new TunnelRun("unknown-device");
        // Replaces the constructor's config with the same profile plus DebugLog, before the app is
        // opened.
        TunnelRun.writeConfig(TunnelRun.config("unknown-device", run.gateway.port()).put("DebugLog", MiLog.DEBUG));
        run.open();
        assertTrue(run.screenText(), run.runUntilShown("Tunnel is blocked by EMM", 20000));
        assertTrue(run.screenText(), run.runUntilShown("Next retry at", 10000));
        // That text never appears, so this only runs the host another 2.5 s for the retry to reach
        // the gateway.
        run.runUntilShown("never shown", 2500);

        assertTrue(run.gateway.requests() >= 2);
        // the refused channel is never reported as connected, not even for a moment
        assertFalse(MiLog.readLogContent(1 << 20, "").contains("UI: Connected to"));
    }

    @Test
    public void droppedConnectionReconnectsWithNewHandshake() throws Exception {
        run = new TunnelRun(TunnelRun.DEVICE).open();
        assertTrue(run.runUntilShown("Connected to 127.0.0.1", 20000));
        assertEchoRelayed(1);

        run.gateway.dropConnections();
        // Waits up to 20 s for the reconnect's handshake; exactly two are required, so a reconnect
        // that handshook twice fails.
        long end = System.currentTimeMillis() + 20000;
        while (run.gateway.handshakes() < 2 && System.currentTimeMillis() < end) {
            AndroidHost.run(run.activity, 200);
        }
        assertEquals(2, run.gateway.handshakes());
        AndroidHost.run(run.activity, 500);
        // Sequence 2 tells this echo apart from the one before the drop.
        assertEchoRelayed(2);
    }

    @Test
    public void verboseTrafficLogAndCaptureRecordRelayedPackets() throws Exception {
        run = new TunnelRun(TunnelRun.DEVICE);
        TunnelRun.writeConfig(TunnelRun.config(TunnelRun.DEVICE, run.gateway.port())
                .put("DebugLog", MiLog.VERBOSE).put("TrafficVerboseLog", "ALL").put("AllowCapture", true));
        GlobalState.setTrafficCaptureOn(true);
        run.open();
        assertTrue(run.runUntilShown("Connected to 127.0.0.1", 20000));

        assertEchoRelayed(1);

        // 32 bytes is the whole ping: a 20-byte IPv4 header, an 8-byte ICMP header and the 4 bytes
        // of "ping"; the capture must then hold at least 24 + 2 × 48 = 120 bytes.
        assertTrue(MiLog.readLogContent(1 << 20, "").contains("writing bytes: 32 device -> server"));
        File capture = MiLog.getPCAPFile();
        // pcap file header, then two records of a 16-byte header and the 32-byte packet
        assertTrue(capture.length() >= 24 + 2 * (16 + 32));
    }

    @Test
    public void splitDnsAnswersOtherNamesFromDeviceServerAndTunnelsListedOnes() throws Exception {
        byte[] listed = InetAddress.getByName("198.51.100.7").getAddress();
        try (DnsServer deviceDns = new DnsServer(Map.of("www.example.org", InetAddress.getByAddress(listed)))) {
            run = new TunnelRun(TunnelRun.DEVICE);
            // The list is in mixed case while the query below is lower case, so its reaching the
            // gateway shows the match ignores case.
            TunnelRun.writeConfig(TunnelRun.config(TunnelRun.DEVICE, run.gateway.port()).put("SplitDomainsList", "Corp.Example"));
            run.open();
            assertTrue(run.runUntilShown("Connected to 127.0.0.1", 20000));
            byte[] device = InetAddress.getByName(VpnGateway.TUNNEL_IP).getAddress();
            byte[] tunnelDns = InetAddress.getByName(VpnGateway.DNS_SERVER).getAddress();
            PerfCounters counters = AndroidHost.service(MIVpnService.class).perfCntr;
            // The two queries together must add exactly one to this count.
            long sent = counters.getNumberOfPacketsSent();

            TunDevice.current().send(IpPackets.dnsQuery(device, tunnelDns, 0x4242, "www.example.org"));
            byte[] answer = TunDevice.current().receive(10000);
            assertNotNull(answer);
            // The answer comes from the tunnel's DNS address to the device: IPv4 source at bytes
            // 12 to 15, destination at 16 to 19, DNS id at 28 after 20 bytes of IP and 8 of UDP
            // header, and the looked-up address in the last 4 bytes.
            assertArrayEquals(tunnelDns, Arrays.copyOfRange(answer, 12, 16));
            assertArrayEquals(device, Arrays.copyOfRange(answer, 16, 20));
            assertEquals(0x4242, ByteBuffer.wrap(answer).getShort(28));
            assertArrayEquals(listed, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

            byte[] query = IpPackets.dnsQuery(device, tunnelDns, 0x4343, "host.corp.example");
            TunDevice.current().send(query);
            long end = System.currentTimeMillis() + 10000;
            // Polls with plain sleeps, up to 10 s, until the gateway's otherPackets list is not
            // empty.
            while (run.gateway.otherPackets().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertArrayEquals(query, run.gateway.otherPackets().get(0));
            assertEquals(sent + 1, counters.getNumberOfPacketsSent());
        }
        // with the device's DNS server gone the query fails, and nothing is written to the tun
        byte[] device = InetAddress.getByName(VpnGateway.TUNNEL_IP).getAddress();
        TunDevice.current().send(IpPackets.dnsQuery(device, InetAddress.getByName(VpnGateway.DNS_SERVER).getAddress(), 0x4444, "www.example.org"));
        assertNull(TunDevice.current().receive(3000));
    }

    /**
     * run.activity may be null here, in which case the host answers no consent dialog.
     */
    private void runUntilHandshakes(int count) {
        long end = System.currentTimeMillis() + 20000;
        while (run.gateway.handshakes() < count && System.currentTimeMillis() < end) {
            AndroidHost.run(run.activity, 200);
        }
        assertEquals(count, run.gateway.handshakes());
    }

    @Test
    public void networkChangeRetriesAtOnceButTheVpnsOwnChangeDoesNot() throws Exception {
        run = new TunnelRun("unknown-device");
        // A 60 s quickRetryIntervalSec is set so the second request below is credited to the
        // network change rather than a timed retry.
        TunnelRun.writeConfig(TunnelRun.config("unknown-device", run.gateway.port()).put("quickRetryIntervalSec", 60));
        run.open();
        assertTrue(run.screenText(), run.runUntilShown("Next retry at", 20000));
        Context app = RuntimeEnvironment.getApplication();

        // A change on the VPN network must not start a request: after 1.5 s the count is still
        // one, while the Wi-Fi change below brings exactly one more.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", ConnectivityManager.TYPE_VPN));
        AndroidHost.run(run.activity, 1500);
        assertEquals(1, run.gateway.requests());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", ConnectivityManager.TYPE_WIFI));
        run.runUntilShown("never shown", 3000);
        assertEquals(2, run.gateway.requests());
    }

    @Test
    public void bootStartsTheTunnelNotifiesAndTheAlarmChecksTheService() throws Exception {
        run = new TunnelRun(TunnelRun.DEVICE);
        TunnelRun.writeConfig(TunnelRun.config(TunnelRun.DEVICE, run.gateway.port()).put("UINotificationLevel", 2));
        ShadowVpnService.setPrepareResult(null); // the user agreed before the reboot
        Context app = RuntimeEnvironment.getApplication();

        // No activity is opened, so run.activity stays null and no consent dialog is answered; the
        // null prepare result above is what lets the tunnel start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runUntilHandshakes(1);
        AndroidHost.run(null, 500);
        // no screen is bound, so the service's state is a notification
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_connected),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        // The next scheduled alarm must repeat every 60000 ms, and firing it plus one main-looper
        // task must start MIVpnService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(MIVpnService.class.getName(), shadowOf((Application) app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void afterRebootWithoutConsentTheNotificationOpensTheAppAndAgreeingBringsTheTunnelUp() throws Exception {
        run = new TunnelRun(TunnelRun.DEVICE);
        TunnelRun.writeConfig(TunnelRun.config(TunnelRun.DEVICE, run.gateway.port()).put("UINotificationLevel", 2));
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without prepared consent the boot must not reach the gateway: no request within 2.5 s.
        AndroidHost.run(null, 2500);
        assertEquals(0, run.gateway.requests());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification consent = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("User action needed", shadowOf(consent).getContentTitle());

        // The notification's intent starts an activity; after idling, MainActivity is built from
        // that very intent, the waits below answer the consent dialog, and exactly one handshake
        // follows.
        consent.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        run.activity = Robolectric.buildActivity(MainActivity.class, shadowOf((Application) app).getNextStartedActivity()).setup().get();
        assertTrue(run.screenText(), run.runUntilShown("Connected to 127.0.0.1", 20000));
        assertEquals(1, run.gateway.handshakes());
        assertEchoRelayed(1);
    }
}
