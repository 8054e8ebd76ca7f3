package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.elrero.centaur.android.aidl.IVPNConfigService;
import com.elrero.centaur.android.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigSourcesTest {

    @Test
    public void managedRestrictionsGiveTheConfig() throws Exception {
        AndroidHost.install();
        GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
        Bundle restrictions = new Bundle();
        restrictions.putString("Server", "gw.example.com");
        restrictions.putInt("SentryPort", 8443);
        restrictions.putString("DeviceUUID", "device-1");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        VpnConfiguration config = new ConfigurationParserAFW().getConfiguration(app);

        assertEquals("gw.example.com", config.getServer());
        assertEquals(8443, config.getPort().intValue());
        assertEquals(AppConfigManager.ACMTYPE.ACM_AFW, AppConfigManager.getCurrentEnvironment());
    }

    @Test
    public void emmCallerNotOnTheListIsRefused() throws Exception {
        AndroidHost.install(VPNConfigService.class);
        ReflectionHelpers.setStaticField(ConfigurationParserJSON.class, "rawJson", null);
        IVPNConfigService service = IVPNConfigService.Stub.asInterface(
                AndroidHost.service(VPNConfigService.class).onBind(null));

        service.applyConfig("{\"Server\":\"gw.example.com\"}");

        assertEquals("", service.getConfigState());
        assertNull(ReflectionHelpers.getStaticField(ConfigurationParserJSON.class, "rawJson"));
    }
}
