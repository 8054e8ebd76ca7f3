/*
 * Holds the status code and display message of one configuration validation, which
 * AppConfigManager fills through package-private setters.
 */
package com.elrero.centaur.android;

public class ConfigValidationResult {

    private String displayMsg = "";
    private Constants.ValidationStatusCode validationStatusCode;

    String getDisplayMsg() {
        return displayMsg;
    }

    void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    Constants.ValidationStatusCode getValidationStatusCode() {
        return validationStatusCode;
    }

    void setValidationStatusCode(Constants.ValidationStatusCode validationStatusCode) {
        this.validationStatusCode = validationStatusCode;
    }

    /**
     * Only PV_OK and PV_OK_WARNING count as success; every other code, including a null one that
     * was never set, is an error.
     */
    public boolean isError() {
        boolean isError = true;
        if (validationStatusCode == Constants.ValidationStatusCode.PV_OK ||
                validationStatusCode == Constants.ValidationStatusCode.PV_OK_WARNING) {
            isError = false;
        }
        return isError;
    }
}
