/*
 * Turns the configuration delivered to the app into a validation result. processConfiguration
 * tries a requested parser type, or a fixed fallback list, until one returns a VpnConfiguration.
 * It stores that configuration on the GlobalState application object, and for a configuration that
 * is not deleted it applies debug level, install version and user preferences before
 * validateConfig runs ProfileValidation. The outcome becomes a status code and display message via
 * getStatusString and is reported back through the parser. Warning and error text are kept in
 * static fields, and the warning text is published on GlobalState.
 */
package com.elrero.centaur.android;

import android.content.Context;

import com.elrero.common.MiLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class AppConfigManager {
    private static final String TAG = "AppConfigManager";
    private static String mValidationWarningMsg = "";
    private static String mValidationErrorMsg = "";
    /**
     * Records which management environment supplied the configuration; it starts as ACM_UNKNOWN
     * and the AFW parser sets ACM_AFW when it yields a configuration.
     */
    private static ACMTYPE mCurrentEnvironment = ACMTYPE.ACM_UNKNOWN;

    private AppConfigManager() {
    }

    public static ACMTYPE getCurrentEnvironment() {
        return mCurrentEnvironment;
    }

    public static void setCurrentEnvironment(ACMTYPE currentEnvironment) {
        AppConfigManager.mCurrentEnvironment = currentEnvironment;
    }

    /**
     * Environment kinds whose toString returns a display label instead of the constant name.
     */
    public enum ACMTYPE {
        ACM_UNKNOWN("Unknown"), ACM_AFW("Enterprise"), ACM_NATIVE("Native"), ACM_KNOX("Knox");

        private String name;

        ACMTYPE(String a) {
            name = a;
        }

        public String toString() {
            return name;
        }
    }

    public static ConfigValidationResult processConfiguration(Context context, ConfigurationParserFactory.CfgParserType cfgParserType) {
        List<ConfigurationParserFactory.CfgParserType> parsers = new ArrayList<>();

        // A specific type limits the search to that parser; NONE means trying KNOX, JSON and AFW
        // in that order, plus FILE outside a release package.
        if (cfgParserType != ConfigurationParserFactory.CfgParserType.NONE)
            parsers.add(cfgParserType);
        else {
            parsers.add(ConfigurationParserFactory.CfgParserType.KNOX);
            parsers.add(ConfigurationParserFactory.CfgParserType.JSON);
            parsers.add(ConfigurationParserFactory.CfgParserType.AFW);
            if (!GlobalState.isReleasePackage())
                parsers.add(ConfigurationParserFactory.CfgParserType.FILE);
        }
        VpnConfiguration vpnCfg = null;
        ConfigurationParser parser = null;
        // The first parser that returns without a ConfigurationException ends the loop, even when
        // it returns null, which is then reported as not found; a thrown exception is logged and
        // the next type is tried.
        for (ConfigurationParserFactory.CfgParserType parserType : parsers) {
            try {
                parser = ConfigurationParserFactory.getParser(parserType);
                vpnCfg = parser.getConfiguration(context);
                break;

            } catch (ConfigurationParser.ConfigurationException e) {
                MiLog.d(TAG, "config parser exception code : " + e.validationStatusCode + " - " + e.validationErrorMsg);
            }
        }
        final ConfigValidationResult configResult;
        // When no parser yields a configuration, the result is PV_ERR_NOT_FOUND and GlobalState is
        // left untouched.
        if (vpnCfg == null) {
            configResult = new ConfigValidationResult();
            configResult.setValidationStatusCode(Constants.ValidationStatusCode.PV_ERR_NOT_FOUND);
            configResult.setDisplayMsg("Configuration not received from EMM client");

        } else {
            // context must be the GlobalState application instance, otherwise this cast throws.
            GlobalState gs = (GlobalState) context;
            gs.setVpnConfig(vpnCfg);
            if (vpnCfg.isDeleted()) {
                configResult = new ConfigValidationResult();
                MiLog.i(TAG, "EMM client has removed Tunnel configuration");
                configResult.setValidationStatusCode(Constants.ValidationStatusCode.PV_DELETED);
                configResult.setDisplayMsg("EMM client has removed Tunnel configuration");

            } else {
                // These steps run before validateConfig, so validation sees the stored
                // configuration with the debug level, install version and saved user preferences
                // applied.
                gs.applyDebugLevel();
                gs.getVpnConfig().setInstallVersion(GlobalState.getInstallPackageName());
                gs.loadUserPrefs();
                configResult = validateConfig(context);
                // Only this non-deleted path reports status back to the sender; parser is set
                // whenever vpnCfg is.
                if (parser != null) {
                    parser.reportConfigStatusToSender(context, configResult.isError(), configResult.getDisplayMsg());
                }
            }
        }
        return configResult;
    }

    /**
     * Blocks the calling thread through get() until the ProfileValidation task has finished.
     */
    private static ConfigValidationResult validateConfig(Context context) {
        GlobalState gs = (GlobalState) context;

        final ConfigValidationResult configValidationResult = new ConfigValidationResult();
        // Clears the previous warning so a message from an earlier validation does not survive
        // this one.
        GlobalState.warningConfigurationMessage = "";
        ProfileValidation profileValidation = new ProfileValidation(context, gs.getVpnConfig());

        Constants.ValidationStatusCode vsStatus;

        try {
            // validate the profile in background process
            profileValidation.execute().get();

            // set return code based on validation outcome
            if (profileValidation.validationSuccess == ProfileValidation.STATE.VS_ERROR) {
                vsStatus = Constants.ValidationStatusCode.PV_ERR_INVALID;
            } else {
                vsStatus = Constants.ValidationStatusCode.PV_OK_WARNING;
            }
        } catch (InterruptedException | ExecutionException e) {
            MiLog.e(TAG, "Cannot validate :" + e.getMessage());
            // An interrupted or failed wait gives PV_ERR_INTERNAL_3, which getStatusString maps to
            // the generic error_cfg text.
            vsStatus = Constants.ValidationStatusCode.PV_ERR_INTERNAL_3;
        }

        // VS_VALID overrides the code chosen above, even after a failed wait; so VS_ERROR gives
        // PV_ERR_INVALID, VS_VALID gives PV_OK, and any other state gives PV_OK_WARNING.
        if (profileValidation.validationSuccess == ProfileValidation.STATE.VS_VALID) {
            vsStatus = Constants.ValidationStatusCode.PV_OK;
        }

        // Traffic capture stays on only when the configuration explicitly allows it; a missing
        // AllowCapture value counts as not allowed.
        if (GlobalState.isTrafficCaptureOn() && (gs.getVpnConfig().getAllowCapture() == null || !gs.getVpnConfig().getAllowCapture())) {
            GlobalState.setTrafficCaptureOn(false);
        }
        mValidationWarningMsg = profileValidation.sbOutcomeWarningMessage.toString();
        mValidationErrorMsg = profileValidation.sbOutcomeErrorMessage.toString();
        // Parsing errors are appended under a localized heading, so they reach the display message
        // but do not change the status code.
        if (gs.getVpnConfig().getParsingError().length() > 0) {
            mValidationErrorMsg += "\n" + context.getString(R.string.vr_error_parsing_ui_message) + ":\n";
            mValidationErrorMsg += gs.getVpnConfig().getParsingError();
        }
        configValidationResult.setValidationStatusCode(vsStatus);
        int errResId = getStatusString(vsStatus);
        // The display message starts with the status text and adds errors on new lines; for
        // example, PV_OK_WARNING with error text 'x' gives the ok_cfg text, a newline, then 'x'.
        String outMsg = context.getString(errResId);
        if (mValidationErrorMsg.length() > 0) {
            outMsg += "\n" + mValidationErrorMsg;
        }
        configValidationResult.setDisplayMsg(outMsg);

        // Warnings go to GlobalState rather than into the returned result, and only a warning that
        // is not blank after trimming sets it.
        mValidationWarningMsg = mValidationWarningMsg.trim();
        if (mValidationWarningMsg.length() > 0) {
            String msg = "\n" + context.getString(R.string.ok_cfg_warning);
            GlobalState.warningConfigurationMessage = msg + " :\n" + mValidationWarningMsg;
        }
        return configValidationResult;
    }

    /**
     * PV_OK and PV_OK_WARNING share ok_cfg, and codes without a case, such as PV_ERR_NOT_FOUND or
     * PV_ERR_INTERNAL_3, fall through to error_cfg.
     */
    public static int getStatusString(Constants.ValidationStatusCode validationStatusCode) {
        int errResId;
        switch (validationStatusCode) {
            case PV_OK:
                errResId = R.string.ok_cfg;
                break;
            case PV_OK_WARNING:
                errResId = R.string.ok_cfg;
                break;
            case PV_ERR_INTERNAL_1:
                errResId = R.string.error_cfg_package;
                break;
            case PV_ERR_INTERNAL_2:
                errResId = R.string.error_cfg_manifest;
                break;
            case PV_ERR_WRONG_PROFILE:
                errResId = R.string.error_cfg_restrictions;
                break;
            case PV_ERR_INVALID:
                errResId = R.string.error_cfg_validation;
                break;
            case PV_DELETED:
                errResId = R.string.error_cfg_deleted;
                break;
            default:
                errResId = R.string.error_cfg;
                break;
        }
        return errResId;
    }
}
