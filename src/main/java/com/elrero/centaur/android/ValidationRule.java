/*
 * Base for profile validation rules: validate returns VS_UNKNOWN unless overridden, and subclasses
 * record a message resource id and detail text in the protected fields for the caller to read.
 */
package com.elrero.centaur.android;

import android.content.Context;

class ValidationRule {

  /**
   * -1 means no message has been set; no rule here resets these fields, so an instance reused
   * after a failure keeps the old message.
   */
  protected int resourceId = -1;
  protected String errorText = "";
  protected String warningText = "";

  public ValidationRule() {
    // Default constructor with nothing to do
  }

  public ProfileValidation.STATE validate(Context rsrCtx, VpnConfiguration cfg) {
    return ProfileValidation.STATE.VS_UNKNOWN;
  }

  public int getMessageResourceId() {
    return resourceId;
  }

  public String getErrorText() {
    return errorText;
  }

  public String getWarningText() {
    return warningText;
  }
}
