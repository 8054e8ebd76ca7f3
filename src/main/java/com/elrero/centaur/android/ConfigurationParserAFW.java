package com.elrero.centaur.android;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elrero.common.MiLog;

import java.util.List;

public final class ConfigurationParserAFW extends ConfigurationParser {


    @Override
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {
        MiLog.d(TAG, "AFW config parser");
        reset();
        GlobalState gs = (GlobalState) context;

        // reference to the Restrictions Manager
        RestrictionsManager rmgr = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        // retrieve manifest restrictions
        String packageName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            packageName = pi.packageName;
        } catch (PackageManager.NameNotFoundException ex) {
            // configuration parsing error, Package Manager can't retrieve
            // message should not appear ...
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INTERNAL_1, mValidationErrorMsg);
        }
        // An empty list means the manifest restrictions are missing, which is reported as
        // PV_ERR_INTERNAL_2 before any configuration is read.
        List<RestrictionEntry> r = rmgr.getManifestRestrictions(packageName);
        if (r != null && r.size() > 0) {
            // ok it looks our manifest restrictions in place
        } else {
            // it means, manifest restrictions are broken or not present
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INTERNAL_2, "");
        }
        // retrieve managed configuration
        final Bundle appRestrictions = rmgr.getApplicationRestrictions();

        // An empty bundle is treated the same as no profile yet.
        if (appRestrictions != null && appRestrictions.size() > 0) {
            // correct legacy key names if necessary
            correctKeyNames(appRestrictions);

            // parse the vpnCfg bundle
            final VpnConfiguration cfg =  parseConfiguration(context, appRestrictions);
            // The environment is marked as AFW only when parsing produced a configuration.
            if (cfg != null) {
                AppConfigManager.setCurrentEnvironment(AppConfigManager.ACMTYPE.ACM_AFW);
            }
            return cfg;

        }
        // Prefs and install version are still applied to the stored configuration before the
        // wrong-profile error is thrown.
        gs.loadUserPrefs();
        gs.getVpnConfig().setInstallVersion(GlobalState.getInstallPackageName());
        // configuration profile isnt yet here or is already removed
        throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_WRONG_PROFILE, mValidationErrorMsg);
    }

    // rename legacy Sentry* keys of the parameter bundle to the names the parser expects,
    // e.g. SentryService renamed to Service
    private void correctKeyNames(Bundle cfgBundle) {
        if (cfgBundle.containsKey("SentryService")) {
            cfgBundle.putString("Service", cfgBundle.getString("SentryService"));
            cfgBundle.remove("SentryService");
        }
        if (cfgBundle.containsKey("SentryPort")) {
            cfgBundle.putInt("Port", cfgBundle.getInt("SentryPort"));
            cfgBundle.remove("SentryPort");
        }
        if (cfgBundle.containsKey("SentryCertificate")) {
            cfgBundle.putString("ServerCertificate", cfgBundle.getString("SentryCertificate"));
            cfgBundle.remove("SentryCertificate");
        }
        if (cfgBundle.containsKey("SplitDNSDeviceIP")) {
            cfgBundle.putString("InternalDebugOptions", cfgBundle.getString("SplitDNSDeviceIP"));
            cfgBundle.remove("SplitDNSDeviceIP");
        }
    }

}
