// Stand-in for Samsung KNOX's generic VPN service interface (no registry serves the KNOX SDK),
// written from the methods KnoxVpnController.AIDLStub implements.
package com.sec.enterprise.mdm.services.vpn.knoxvpn;

import android.app.enterprise.CertificateInfo;

interface IKnoxVpnService {
    int createConnection(String jsonProfile);
    int removeConnection(String profileName);
    List<String> getAllConnections();
    String getConnection(String profileName);
    boolean setUserCertificate(String profileName, in byte[] certificate, String password);
    boolean setCACertificate(String profileName, in byte[] certificate);
    CertificateInfo getUserCertificate(String profileName);
    CertificateInfo getCACertificate(String profileName);
    int startConnection(String profileName);
    int stopConnection(String profileName);
    int getState(String profileName);
    String getErrorString(String profileName);
    int setVpnModeOfOperation(String profileName, int mode);
    int getVpnModeOfOperation(String profileName);
    boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enableValidation, in List criteria, int frequency);
    boolean setAutoRetryOnConnectionError(String profileName, boolean enable);
}
