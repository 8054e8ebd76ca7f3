package com.elrero.centaur.android.aidl;

// Interface the EMM app binds to hand the tunnel configuration over (VPNConfigService).
interface IVPNConfigService {
    void applyConfig(String config);
    String getConfigState();
}
