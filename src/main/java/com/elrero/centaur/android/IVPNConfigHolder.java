package com.elrero.centaur.android;

/**
 * VPNConfiguration wrapper interface
 */
public interface IVPNConfigHolder {
    /**
     * This gives access to the VPN configuration that the holder owns.
     */
    public VpnConfiguration getVpnConfig();

}
