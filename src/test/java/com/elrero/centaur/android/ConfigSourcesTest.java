/*
 * Robolectric tests of the ways a configuration reaches the tunnel: a rewritten config file, a
 * JSON push from an EMM app, a profile created through IKnoxVpnService, and changed managed app
 * restrictions. Tests that bring the tunnel up run a local VpnGateway and count its handshakes, so
 * a reconnect after a config change shows up as a second handshake. The gateway field is shared
 * with the @After method, which stops the tunnel and closes the gateway only when a test has set
 * it. runUntil drives the AndroidHost loop until a condition holds or 20 seconds pass.
 */
package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.elrero.centaur.android.aidl.IVPNConfigService;
import com.elrero.centaur.android.host.AndroidHost;
import com.elrero.centaur.android.host.VpnGateway;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigSourcesTest {

    private VpnGateway gateway;

    @After
    public void stopGateway() throws Exception {
        if (gateway != null) {
            AndroidHost.service(MIVpnService.class).stopTunnel("test done", true, false);
            gateway.close();
        }
    }

    /**
     * Checks the condition between 200 ms turns of the host loop so the service's queued work gets
     * to run. After 20 s it returns without error and leaves the failure to the assertions that
     * follow.
     */
    private static void runUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AndroidHost.run(null, 200);
        }
    }

    @Test
    public void changedConfigFileRestartsTheTunnel() throws Exception {
        TunnelRun run = new TunnelRun(TunnelRun.DEVICE);
        gateway = run.gateway;
        VPNConfigService configService = AndroidHost.service(VPNConfigService.class);
        try {
            run.open();
            assertTrue(run.screenText(), run.runUntilShown("Connected to 127.0.0.1", 20000));
            Thread.sleep(1100);

            // Only ConfigUUID differs from the running config. That change alone is expected to
            // cause a second handshake and to become the app's current config.
            TunnelRun.writeConfig(TunnelRun.config(TunnelRun.DEVICE, gateway.port()).put("ConfigUUID", "config-2"));
            runUntil(() -> gateway.handshakes() >= 2);

            assertEquals(2, gateway.handshakes());
            assertEquals("config-2", ((GlobalState) RuntimeEnvironment.getApplication()).getVpnConfig().getConfigUUID());
        } finally {
            // onDestroy sits in finally so the config service is torn down even when an assertion
            // fails.
            configService.onDestroy();
        }
    }

    @Test
    public void emmConfigIsAppliedAndReportedToTheInstalledEmm() throws Exception {
        AndroidHost.install(VPNConfigService.class);
        GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
        // Installing a package with this name makes an EMM app present; the CALLME broadcast
        // checked below must be addressed to its receiver.
        PackageInfo emm = new PackageInfo();
        emm.packageName = "com.elrero.workplace.android";
        shadowOf(app.getPackageManager()).installPackage(emm);

        // what applyConfig stores for an authorised caller
        ConfigurationParserJSON.setRawJson(TunnelRun.config(TunnelRun.DEVICE, 8443).toString());
        // processConfiguration is called directly, bypassing the caller check in applyConfig that
        // the last test exercises.
        ConfigValidationResult result = AppConfigManager.processConfiguration(app, ConfigurationParserFactory.CfgParserType.JSON);

        assertEquals(result.getDisplayMsg(), Constants.ValidationStatusCode.PV_OK, result.getValidationStatusCode());
        assertEquals(8443, app.getVpnConfig().getPort().intValue());
        assertEquals(VPNConfigService.STATES.CONFIG_OK, AndroidHost.service(VPNConfigService.class).getCurrentState());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The report to the EMM must be the most recent broadcast the app sent.
        Intent callMe = sent.get(sent.size() - 1);
        assertEquals("com.elrero.tunnel.config.CALLME", callMe.getAction());
        assertEquals(new ComponentName(emm.packageName, VPNConfigService.receiverName), callMe.getComponent());
    }

    @Test
    public void knoxProfileStartsAndStopsTheTunnel() throws Exception {
        gateway = new VpnGateway(TunnelRun.DEVICE);
        // The config file is deleted so the tunnel's settings can come only from the profile
        // created below.
        new File(ConfigurationParserFile.CFG_PATH).delete();
        AndroidHost.install(MIVpnService.class, KnoxVpnController.class);
        // KNOX is the system: it binds as uid 1000 and has granted the VPN consent
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setNameForUid(1000, "android.uid.system:1000");
        ShadowBinder.setCallingUid(1000);
        // A null prepare result means VPN consent is already granted, so the service can start
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        IKnoxVpnService knox = IKnoxVpnService.Stub.asInterface(AndroidHost.service(KnoxVpnController.class).onBind(null));
        // The profile name 'corp' keys every later call. The vendor object carries the same JSON a
        // config file would hold, pointed at the local gateway's port.
        JSONObject profile = new JSONObject().put("KNOX_VPN_PARAMETERS", new JSONObject()
                .put("profile_attribute", new JSONObject().put("profileName", "corp"))
                .put("vendor", TunnelRun.config(TunnelRun.DEVICE, gateway.port())));

        // The test treats 0 as the success code from create, start, stop and remove alike.
        assertEquals(0, knox.createConnection(profile.toString()));
        assertEquals(profile.toString(), knox.getConnection("corp"));
        assertEquals(1, knox.getAllConnections().size());
        assertEquals(0, knox.startConnection("corp"));
        // Waits for both the single handshake and the CONNECTED state, since either may be reached
        // first.
        runUntil(() -> gateway.handshakes() == 1 && state(knox) == VpnProfile.CONNSTATE.CONNECTED.getState());
        assertEquals(VpnProfile.CONNSTATE.CONNECTED.getState(), knox.getState("corp"));

        assertEquals(0, knox.stopConnection("corp"));
        // Half a second of host loop lets the stop reach the service before isShutdownTunnel is
        // checked.
        AndroidHost.run(null, 500);
        assertTrue(AndroidHost.service(MIVpnService.class).isShutdownTunnel());
        assertEquals(0, knox.removeConnection("corp"));
        // After removal the profile is still known and reports DELETED rather than failing the
        // lookup.
        assertEquals(VpnProfile.CONNSTATE.DELETED.getState(), knox.getState("corp"));
    }

    /**
     * Wraps the checked RemoteException so getState can be called inside the BooleanSupplier
     * lambda passed to runUntil.
     */
    private static int state(IKnoxVpnService knox) {
        try {
            return knox.getState("corp");
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void changedManagedRestrictionsReloadTheTunnel() throws Exception {
        TunnelRun run = new TunnelRun(TunnelRun.DEVICE);
        gateway = run.gateway;
        run.open();
        assertTrue(run.runUntilShown("Connected to 127.0.0.1", 20000));
        GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
        JSONObject profile = TunnelRun.config(TunnelRun.DEVICE, gateway.port());
        Bundle restrictions = new Bundle();
        // Copies the keys needed to reach the gateway from the same JSON the tunnel already runs.
        // That leaves ConfigUUID and the legacy port name as the only differences.
        for (String key : new String[] {"Server", "ClientCertAlias", "ServerCertificate", "DeviceUUID", "AuthName", "Service"}) {
            restrictions.putString(key, profile.getString(key));
        }
        restrictions.putInt("SentryPort", gateway.port()); // the legacy name of Port
        restrictions.putString("ConfigUUID", "config-afw");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        // The broadcast announces the new restrictions. The test expects a reload with a second
        // handshake, the new ConfigUUID, and the environment switched to ACM_AFW.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        runUntil(() -> gateway.handshakes() >= 2);

        assertEquals(2, gateway.handshakes());
        assertEquals("config-afw", app.getVpnConfig().getConfigUUID());
        assertEquals(AppConfigManager.ACMTYPE.ACM_AFW, AppConfigManager.getCurrentEnvironment());
    }

    @Test
    public void emmCallerNotOnTheListIsRefused() throws Exception {
        AndroidHost.install(VPNConfigService.class);
        IVPNConfigService service = IVPNConfigService.Stub.asInterface(
                AndroidHost.service(VPNConfigService.class).onBind(null));

        // No EMM package is installed here, so the caller is not on the list. applyConfig still
        // returns normally.
        service.applyConfig("{\"Server\":\"gw.example.com\"}");

        // The refusal shows only as an empty state and as rawJson, read by reflection, left null,
        // meaning the JSON was never stored for parsing.
        assertEquals("", service.getConfigState());
        assertNull(ReflectionHelpers.getStaticField(ConfigurationParserJSON.class, "rawJson"));
    }
}
