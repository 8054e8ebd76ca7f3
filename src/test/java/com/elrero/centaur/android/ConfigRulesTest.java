/*
 * Robolectric tests that push JSON strings through ConfigurationParserJSON and AppConfigManager,
 * then check the resulting VpnConfiguration or ConfigValidationResult. Each helper first stores
 * the JSON with setRawJson and only then parses or processes it. Every test starts with
 * VPNConfigService installed and uses the running application as GlobalState. The tests cover key
 * spelling and value coercion, validation messages, a parcel round trip, deletion on an empty
 * object, and routing to the server with the longest matching prefix.
 */
package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.elrero.centaur.android.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** The rules the configuration sources rest on: JSON keys and values, deletion, validation, routing. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    private GlobalState app;

    @Before
    public void install() {
        // Runs before every test, so each one starts with VPNConfigService installed in the host.
        AndroidHost.install(VPNConfigService.class);
        app = (GlobalState) RuntimeEnvironment.getApplication();
    }

    /**
     * Follows the whole path a pushed configuration takes: it stores the JSON, then validates and
     * applies it through AppConfigManager, and returns the validation outcome.
     */
    private ConfigValidationResult emmSends(String json) {
        ConfigurationParserJSON.setRawJson(json);
        return AppConfigManager.processConfiguration(app, ConfigurationParserFactory.CfgParserType.JSON);
    }

    /**
     * Parses only and skips AppConfigManager, so tests can inspect fields even of configs that
     * would fail validation.
     */
    private VpnConfiguration parsed(String json) throws Exception {
        ConfigurationParserJSON.setRawJson(json);
        return new ConfigurationParserJSON().parseJson(app);
    }

    @Test
    public void keysIgnoreCaseLegacyNamesMapListsSplitAndBooleansFallBack() throws Exception {
        // The test expects several things. Keys match in any case. SENTRYPORT fills the port.
        // Entries of the ';' list are trimmed and empty ones dropped. 'FALSE' and ' true ' are
        // read without regard to case after trimming. An unreadable 'maybe' falls back to false
        // without setting the parsing-error flag.
        VpnConfiguration config = parsed("{\"server\":\"gw.example.com\",\"SENTRYPORT\":\"8443\","
                + "\"SplitDomainsList\":\" corp.example ; ;lab.example\",\"EnableUserControl\":\"FALSE\","
                + "\"AllowBypass\":\"maybe\",\"DisablePinning\":\" true \"}");

        assertEquals("gw.example.com", config.getServer());
        assertEquals(8443, config.getPort().intValue());
        assertEquals(Arrays.asList("corp.example", "lab.example"), config.getSplitDomainsList());
        assertFalse(config.isEnableUserControl());
        assertFalse(config.getAllowBypass());
        assertTrue(config.isDisablePinning());
        assertFalse(config.isParsingError());
    }

    @Test
    public void invalidValueAndMissingServerGiveTheValidationMessage() {
        // the pinned server certificate is base64 of "not a certificate"
        ConfigValidationResult result = emmSends("{\"MTU\":\"big\",\"DeviceUUID\":\"device-1\","
                + "\"ServerCertificate\":\"bm90IGEgY2VydGlmaWNhdGU=\"}");

        // The bad MTU and the missing server both land in one PV_ERR_INVALID result. The display
        // message opens with the generic validation error and then names each problem, with the
        // missing server given as 'Global FQDN'.
        assertEquals(Constants.ValidationStatusCode.PV_ERR_INVALID, result.getValidationStatusCode());
        String message = result.getDisplayMsg();
        assertTrue(message, message.startsWith(app.getString(R.string.error_cfg_validation)));
        assertTrue(message, message.contains(String.format(app.getString(R.string.vr_error_missing_param), "Global FQDN")));
        assertTrue(message, message.contains("Value of 'MTU' = 'big' is invalid"));
        assertTrue(message, message.contains("Server certificate is not valid"));
    }

    @Test
    public void configCrossesAParcelToTheScreenAndHashesLikeItsEqual() throws Exception {
        // Two fresh configs must hash alike, so hashCode has to depend on field values rather than
        // on identity.
        assertEquals(new VpnConfiguration().hashCode(), new VpnConfiguration().hashCode());
        VpnConfiguration config = parsed("{\"Server\":\"gw.example.com\",\"DeviceUUID\":\"device-1\"}");
        VpnConfigParcel sent = new VpnConfigParcel();
        sent.setConfig(config);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The read position is set back to 0 before reading; otherwise createFromParcel would
        // start at the end of the written data.
        parcel.setDataPosition(0);

        VpnConfiguration received = VpnConfigParcel.CREATOR.createFromParcel(parcel).getConfig();
        assertEquals(config, received);
        assertEquals(config.hashCode(), received.hashCode());
    }

    @Test
    public void emptyConfigIsADeletion() {
        // An empty object counts as removing the config, not as a config that lacks its server.
        ConfigValidationResult result = emmSends("{}");

        assertEquals(Constants.ValidationStatusCode.PV_DELETED, result.getValidationStatusCode());
        assertTrue(app.getVpnConfig().isDeleted());
    }

    @Test
    public void flowsRouteToTheTunnelWithTheLongestPrefix() throws Exception {
        VpnConfiguration config = parsed("{\"Server\":\"gw.example.com\",\"sentryServers\":["
                + "{\"Server\":\"wide.example.com\",\"IPRoutes\":\"10.0.0.0/8\"},"
                + "{\"Server\":\"narrow.example.com\",\"IPRoutes\":\"10.1.0.0/16;172.16.0.0/12\"}]}");
        InetSocketAddress src = new InetSocketAddress(InetAddress.getByName("10.7.0.2"), 40000);

        assertEquals("Sentry#1", config.getTargetTag(src, new InetSocketAddress(InetAddress.getByName("10.1.2.3"), 443)));
        assertEquals("Sentry#0", config.getTargetTag(src, new InetSocketAddress(InetAddress.getByName("10.2.0.1"), 443)));
        assertNull(config.getTargetTag(src, new InetSocketAddress(InetAddress.getByName("192.168.1.1"), 443)));
    }
}
