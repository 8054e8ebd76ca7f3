/*
 * Rejects a configuration that lists both allowed and disallowed apps; if either list is empty it
 * passes, so three allowed apps and none disallowed gives VS_VALID.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateApps extends ValidationRule {

  public ValidateApps() {}

  @Override
  public ProfileValidation.STATE validate(Context rsrCtx, VpnConfiguration cfg) {
    ProfileValidation.STATE result = ProfileValidation.STATE.VS_VALID;
    if (cfg.getAllowedAppList().size() > 0) {
      if (cfg.getDisallowedAppList().size() > 0) {
        resourceId = R.string.vr_error_apps_in_both;
        result = ProfileValidation.STATE.VS_ERROR;
      }
    }
    return result;
  }

}
