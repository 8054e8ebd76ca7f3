package com.sec.vpn.knox;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for Samsung KNOX's GenericVpnContext (no registry serves the KNOX SDK): a context
 * wrapper that records the KNOX profile it was set up for.
 */
public class GenericVpnContext extends ContextWrapper {

    private boolean metaDataEnabled = true;
    private String profileName;
    private boolean knoxProfile;

    public GenericVpnContext(Context base) {
        super(base);
    }

    public void enableMetaData(boolean enable) {
        metaDataEnabled = enable;
    }

    public void setGenericVpnParams(String profileName, boolean knoxProfile) {
        this.profileName = profileName;
        this.knoxProfile = knoxProfile;
    }
}
