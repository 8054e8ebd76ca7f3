/*
 * Checks that a configuration names a server, a positive port and a service; when tunnel tags
 * exist, the tagged configurations are checked instead.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateServer extends ValidationRule {

  public ValidateServer() {}

  @Override
  public ProfileValidation.STATE validate(Context rsrCtx, VpnConfiguration cfg) {
    return validate(rsrCtx, cfg, VpnConfiguration.TAG_GLOBAL);
  }

  private ProfileValidation.STATE validate(Context rsrCtx, VpnConfiguration cfg, Object aTag) {
    ProfileValidation.STATE result = ProfileValidation.STATE.VS_VALID;
    // With tunnel tags, only the tagged configurations are checked, stopping at the first one that
    // is not VS_VALID.
    if (aTag == VpnConfiguration.TAG_GLOBAL && !cfg.getTunnelTags().isEmpty()) {
      for (Object tag : cfg.getTunnelTags()) {
        result = validate(rsrCtx, cfg.getTaggedConfiguration(tag), tag);
        if (ProfileValidation.STATE.VS_VALID != result) {
          break;
        }
      }
    } else {
      // The checks run in the order server, port, service, and only the first failure is reported,
      // with the tag put in front of its label. For example, a tunnel tagged "t1" with port 0
      // gives errorText "t1 Port".
      if (cfg.getServer() == null || cfg.getServer().length() == 0) {
        resourceId = R.string.vr_error_missing_param;
        errorText = aTag + " FQDN";
        result = ProfileValidation.STATE.VS_ERROR;
      } else {
        // getPort returns a boxed value, so null is tested before the comparison unboxes it.
        if (cfg.getPort() == null || cfg.getPort() <= 0) {
          resourceId = R.string.vr_error_missing_param;
          errorText = aTag + " Port";
          result = ProfileValidation.STATE.VS_ERROR;
        } else {
          if (cfg.getService() == null || cfg.getService().isEmpty()) {
            resourceId = R.string.vr_error_missing_param;
            errorText = aTag + " Service";
            result = ProfileValidation.STATE.VS_ERROR;
          }
        }
      }
    }
    return result;
  }

}
