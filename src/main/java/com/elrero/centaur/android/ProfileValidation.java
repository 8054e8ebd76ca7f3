/*
 * Checks a VPN configuration against a fixed list of rules and folds their outcomes into one state
 * plus collected error and warning texts. The constructor registers five rule objects, validate
 * runs them in order against the stored context and configuration, and the AsyncTask hooks only
 * run validate off the main thread and log completion. Callers read the results afterwards from
 * validationSuccess and the two message builders.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.os.AsyncTask;

import com.elrero.common.MiLog;

import java.util.ArrayList;

public class ProfileValidation extends AsyncTask<Void, Void, Void> {

    public enum STATE {
        VS_UNKNOWN,
        VS_VALID,
        VS_VALID_WARNING,
        VS_ERROR
    }
    
    static public boolean deepValidation = true;
    
    public static final String TAG = "MIVpnValidation";
    VpnConfiguration vpnCfg;
    Context rsrCtx;
    
    public ArrayList<ValidationRule> rulesList = new ArrayList<ValidationRule>();
    
    public StringBuilder sbOutcomeErrorMessage  = new StringBuilder();
    public StringBuilder sbOutcomeWarningMessage  = new StringBuilder();
    /**
     * Holds VS_UNKNOWN until validate runs.
     */
    public ProfileValidation.STATE validationSuccess = ProfileValidation.STATE.VS_UNKNOWN;
    
    public ProfileValidation(Context ctx, VpnConfiguration config)
    {    
        rsrCtx = ctx;
        vpnCfg = config;
        
        rulesList.add(new ValidateServer());
        rulesList.add(new ValidateAuthenticationParams());
        rulesList.add(new ValidateCertificates());
        rulesList.add(new ValidateDNS());
        rulesList.add(new ValidateApps());
    }
    
    public ProfileValidation.STATE validate() {
        MiLog.d(TAG, "validating configuration, rules=" + rulesList.size());
        // A configuration that failed to parse starts as VS_ERROR, yet every rule still runs so
        // its messages are collected.
        if (vpnCfg.isParsingError()) {
            validationSuccess = ProfileValidation.STATE.VS_ERROR;
        } else {
            validationSuccess = ProfileValidation.STATE.VS_VALID;
        }
        
        // The state only worsens: an error always wins and a warning only downgrades VS_VALID. If
        // rule two warns and rule four fails, the state goes VS_VALID, VS_VALID_WARNING, VS_ERROR,
        // and a later warning leaves VS_ERROR.
        for (ValidationRule vr : rulesList) {
            MiLog.d(TAG, "rule:" + vr.getClass().getName());
            STATE ruleOutcome = vr.validate(rsrCtx, vpnCfg);
            if (ruleOutcome != STATE.VS_VALID) {
                if (ruleOutcome == STATE.VS_ERROR) {
                    MiLog.e(TAG, "rule failed : " + vr.getClass().getSimpleName());
                    if (validationSuccess != ProfileValidation.STATE.VS_ERROR) {
                        validationSuccess = STATE.VS_ERROR;
                    }
                    // Entries are separated by a blank line and each starts with a dash; the
                    // builders are never cleared, so a second validate call appends another set.
                    if (sbOutcomeErrorMessage.length() > 0) {
                        sbOutcomeErrorMessage.append("\n\n");
                    }
                    sbOutcomeErrorMessage.append("- ");
                    // A positive resource id means the rule supplies a localized format string
                    // that takes its error text as the argument; otherwise the raw text is used.
                    if (vr.getMessageResourceId() > 0) {
                        sbOutcomeErrorMessage.append(String.format(rsrCtx.getString(vr.getMessageResourceId()), vr.getErrorText()));
                    } else {
                        sbOutcomeErrorMessage.append(vr.getErrorText());
                    }
                } else if (ruleOutcome == STATE.VS_VALID_WARNING) {
                    MiLog.e(TAG, "rule succeeded with warning : " + vr.getClass().getSimpleName());
                    if (validationSuccess == STATE.VS_VALID) {
                        validationSuccess = STATE.VS_VALID_WARNING;
                    }
                    if (sbOutcomeWarningMessage.length() > 0) {
                        sbOutcomeWarningMessage.append("\n\n");
                    }
                    sbOutcomeWarningMessage.append("- ");
                    if (vr.getMessageResourceId() > 0) {
                        sbOutcomeWarningMessage.append(String.format(rsrCtx.getString(
                            vr.getMessageResourceId()), vr.getWarningText()));
                    } else {
                        sbOutcomeWarningMessage.append(vr.getWarningText());
                    }
                }
            }
        }
        return validationSuccess;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        validate();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        MiLog.d(TAG, "validation done");
    }
    
}
