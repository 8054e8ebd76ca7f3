/*
 * Always returns VS_VALID; a null or empty DNS resolver list is accepted and sets no message.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidateDNS extends ValidationRule {

  public ValidateDNS() {}

  @Override
  public ProfileValidation.STATE validate(Context rsrCtx, VpnConfiguration cfg) {
    ProfileValidation.STATE result = ProfileValidation.STATE.VS_VALID;
    if ((cfg.getDNSResolverIPList() == null) || (cfg.getDNSResolverIPList().size() == 0)) {
      // a missing resolver list is accepted
    }
    return result;
  }
}
