/*
 * Checks that the authentication fields of a configuration are present and reports the first one
 * that is missing.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateAuthenticationParams extends ValidationRule {

  public ValidateAuthenticationParams() {}

  public ProfileValidation.STATE validate(Context rsrCtx, VpnConfiguration cfg) {
    ProfileValidation.STATE result = ProfileValidation.STATE.VS_VALID;

    // Fields are checked in a fixed order: AuthName, ConfigUUID, DeviceUUID, then client
    // certificate CN. Only the first null or empty one is reported. For example, a set AuthName
    // with an empty ConfigUUID gives errorText "ConfigUUID", and DeviceUUID is not looked at.
    if (cfg.getAuthName() == null || cfg.getAuthName().isEmpty()) {
      resourceId = R.string.vr_error_missing_param;
      errorText = "AuthName";
      result = ProfileValidation.STATE.VS_ERROR;
    } else {
      if (cfg.getConfigUUID() == null || cfg.getConfigUUID().isEmpty()) {
        resourceId = R.string.vr_error_missing_param;
        errorText = "ConfigUUID";
        result = ProfileValidation.STATE.VS_ERROR;
      } else {
        if (cfg.getDeviceUUID() == null || cfg.getDeviceUUID().isEmpty()) {
          resourceId = R.string.vr_error_missing_param;
          errorText = "DeviceUUID";
          result = ProfileValidation.STATE.VS_ERROR;
        } else {
          if (cfg.getClientCertificateCN() == null || cfg.getClientCertificateCN().isEmpty()) {
            resourceId = R.string.vr_error_missing_param;
            errorText = "Client Certificate Alias";
            result = ProfileValidation.STATE.VS_ERROR;
          }
        }
      }
    }

    return result;
  }
}
