/*
 * Bound Android service through which authorized apps push VPN configuration JSON and poll
 * configuration status over the IVPNConfigService AIDL interface. Each AIDL call first checks the
 * caller's package name against authorizedApps and the SHA-256 digest of its signing certificate
 * against authorizedSignatures. Accepted JSON goes to ConfigurationParserJSON and, when nothing is
 * waiting for it, is announced to the running MIVpnService by a local MSG_CONFIG_UPDATE broadcast.
 * getConfigState reports currentState and errorMsg, set through the public setters, as JSON.
 * Non-release builds also watch a config file and send the same broadcast when it changes.
 */
package com.elrero.centaur.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.FileObserver;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.elrero.centaur.android.aidl.IVPNConfigService;
import com.elrero.common.MiLog;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class VPNConfigService extends Service {

  private static final String TAG = "VPNConfigService";

  private static final String KEY_RESPONSE_TYPE = "response";
  
  private static final String KEY_ERROR_MESSAGE = "error";
  
  /**
   * This is the minimum gap between two file-change broadcasts; events that come closer together
   * are dropped.
   */
  private static final long TO_IGNORED = 1000L;// times are in milliseconds

  private static final int FO_IN_IGNORED = 0x8000; // inotify IN_IGNORED: the watch was removed

  /**
   * Caches the first installed package found by getMobileAtWork; it stays null while none is
   * found, so later calls scan again.
   */
  private static String installedMobileAtWorkBundleId = null;

  public static String receiverName = "com.elrero.acom.mdm.vpn.tunnel.MiTunnelVpnConfigurator$ConfigRequestReceiver";
 
  // in the format of package_name and callback_receiver_name
  public static String[][] authorizedApps = new String[][] {{"com.elrero", receiverName}, 
      {"de.telekom.mdm", receiverName}, {"com.elrero.vodafone.MIClient", receiverName},
      {"com.elrero.mdmpp", receiverName}, {"com.elrero.anyware.android", receiverName},
      {"com.elrero.workplace.android", receiverName},
      {"com.elrero.anyware.android.odin", receiverName},
      {"com.elrero.anyware.android.qa", receiverName}
  };
  
  private String errorMsg;

  // not used for production
  private FileObserver fileObserver; 

  /**
   * Each entry is compared with the SHA-256 digest of a caller's encoded signing certificate in
   * isCallerAuthorized.
   */
  private List<byte[]> authorizedSignatures;

  public enum STATES {
    CONFIG_OK(0), 
    NEED_CONFIG(1), 
    CONFIG_ERROR(2);

    /**
     * Sent as the "response" number in toJson: 0, 1 or 2.
     */
    private int id;
    STATES(int id) {
      this.id = id;
    }
    public int getId() {
      return id;
    }
  };

  /**
   * Starts as NEED_CONFIG and changes only through setCurrentState.
   */
  private STATES currentState = STATES.NEED_CONFIG;

  public VPNConfigService() {
    authorizedSignatures = new ArrayList<byte[]>();

    // SHA-256 digests of the accepted client signing certificates
    authorizedSignatures.add( 0,
      HexDump.hexStringToByteArray("BD7D85A0BA2F6C5C360C806A98F4BEE276DA87A9D1F9C15E6528022CFA2EADDC"));

    authorizedSignatures.add(
        HexDump.hexStringToByteArray("C458352D57E96FDED5ABDE7C6EE9571D85A977886654E976454D93846CA4B5CD"));

    authorizedSignatures.add(
        HexDump.hexStringToByteArray("1F62314073521100EE8D0EDA110533BE5E373608A4FF0F4018713126185610B1"));

    authorizedSignatures.add(
        HexDump.hexStringToByteArray("32BCA528FF0D03E105EC0A44B17E3143DF644624E8FF885BD67F75E60D52C457"));
  }

  @Override
  public void onCreate() {
    MiLog.d(TAG, "VPN Config onCreate");
    super.onCreate();
    // Hands this instance to ConfigurationParserJSON before any bind, since onCreate runs before
    // onBind.
    ConfigurationParserJSON.setConfigService(this);
  }

  @Override
  public int onStartCommand(Intent aIntent, int flags, int startId) {
    MiLog.d(TAG, "VPN Config OnStartCommand " + startId);
    // The watcher is created only outside release packages, and only once; repeated start commands
    // reuse it while fileObserver is non-null.
    if (!GlobalState.isReleasePackage() && fileObserver == null) {
      fileObserver = new FileObserver(ConfigurationParserFile.CFG_PATH, FileObserver.MODIFY) {
        // Seeded with the file's modification time, so an event within a second of a write made
        // before startup is dropped; a missing file gives 0 here.
        private long lastModified = new File(ConfigurationParserFile.CFG_PATH).lastModified();
  
        public void onEvent(int event, String path) {
          MiLog.v(TAG, "Config file event " + event + " on " + path);
          // On IN_IGNORED the watch is gone, so the field is cleared and the next onStartCommand
          // creates a new observer; the event still passes through the timing check below.
          if (event == FO_IN_IGNORED) {
            MiLog.i(TAG, "Stopped watching config file " + path + " with " + this);
            fileObserver = null;
          }
          long current = System.currentTimeMillis();
          // Debounce example: with lastModified at 4500, an event at 5000 is dropped because the
          // gap is 500, while one at 6000 sends the broadcast and moves lastModified to 6000.
          if (current - lastModified < TO_IGNORED) {
            MiLog.i(TAG, "Ignore the contineous config file events");
          } else {
            lastModified = current;
            // The broadcast is sent only while an MIVpnService instance exists; otherwise the
            // change is just logged.
            if (MIVpnService.getMiVpnService() != null) {
              Intent msg = new Intent(MIVpnService.MSG_CONFIG_UPDATE);
              int callerUid = Binder.getCallingUid();
              msg.putExtra("Caller", callerUid);
              LocalBroadcastManager.getInstance(MIVpnService.getMiVpnService()).sendBroadcast(msg);
            } else {
              MiLog.d(TAG, "VpnService not ready");
            }
          }
        }
      };
      fileObserver.startWatching();
      MiLog.i(TAG, "Started watching config file " + ConfigurationParserFile.CFG_PATH + " with " + fileObserver);
    }

    // START_STICKY asks the system to recreate the service after it has been killed.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent aIntent) {
    MiLog.d(TAG, "VPN Config onBind");
    // Each bind gets a new stub, and all stubs share this service's state.
    return new AIDLStub(this);
  }

  @Override
  public void onDestroy() {
    MiLog.d(TAG, "VPN Config onDestroy");
    super.onDestroy();
    // Stops the inotify watch so that no events arrive after the service is destroyed.
    if (fileObserver != null) {
      MiLog.i(TAG, "Stopping watching config file " + ConfigurationParserFile.CFG_PATH + " with " + fileObserver);
      fileObserver.stopWatching();
      fileObserver = null;
    }
  }

  private class AIDLStub extends IVPNConfigService.Stub {

    private Service service;

    public AIDLStub(Service aService) {
      service = aService;
    }

    /*
     * @see com.elrero.centaur.android.aidl.IVPNConfigService.Stub#applyConfig(java.lang.String)
     */
    @Override
    public void applyConfig(String aStringJson) {
      try {
        MiLog.d(TAG, "CONFIG: VPN Config received while "+ConfigurationParserJSON.confState.getBroadcastState());
        // The raw JSON is stored only for authorized callers; an unauthorized call is logged and
        // has no other effect, and no error goes back to the caller.
        if (isCallerAuthorized()) {
          ConfigurationParserJSON.setRawJson(aStringJson);
          // If nothing is waiting for a configuration, the VPN service is told through a local
          // broadcast that carries the caller uid. If a wait is in progress, no broadcast is sent
          // and the state is reset to CFG_NOT_WAITING, so the next applyConfig broadcasts.
          if (ConfigurationParserJSON.confState.getBroadcastState() == 
                  ConfigurationBroadcastState.CFGSTATE.CFG_NOT_WAITING ) {
            if (MIVpnService.getMiVpnService() != null) {
              Intent msg = new Intent(MIVpnService.MSG_CONFIG_UPDATE);
              int callerUid = Binder.getCallingUid();
              msg.putExtra("Caller", callerUid);
              LocalBroadcastManager.getInstance(MIVpnService.getMiVpnService()).sendBroadcast(msg);
            } else {
              MiLog.d(TAG, "VpnService not ready");
            }
          }
          else {
            ConfigurationParserJSON.confState.setBroadcastState(ConfigurationBroadcastState.CFGSTATE.CFG_NOT_WAITING);
            MiLog.d(TAG, "applyConfig expected");
          } 
        } else {
          MiLog.e(TAG, "caller not authorized");
        }
      } catch (Exception ex) {
        // Any exception is logged and swallowed, so nothing is thrown back across the binder.
        MiLog.d(TAG, "  exception in applyConfig: "+ex.getMessage());
      }
    }

    @Override
    public String getConfigState() {
      if (isCallerAuthorized()) {
        // Without a running MIVpnService the reply is CONFIG_OK, whatever currentState holds.
        if (MIVpnService.getMiVpnService() == null) {
          MiLog.d(TAG, "CONFIG: getConfigState - VpnService not ready");
          return toJson(STATES.CONFIG_OK, errorMsg);
        } else {
          // A CONFIG_OK report resets the broadcast state, so the next applyConfig goes straight
          // to a broadcast.
          if (currentState == STATES.CONFIG_OK) {
            ConfigurationParserJSON.confState.setBroadcastState(ConfigurationBroadcastState.CFGSTATE.CFG_NOT_WAITING);
          }
          MiLog.d(TAG, "CONFIG: getConfigState  " + currentState + " "+
                  (((currentState != STATES.CONFIG_OK)&&(errorMsg != null))?errorMsg: ""));
          return toJson(currentState, errorMsg);
        }
      } else {
        MiLog.e(TAG, "CONFIG:  caller not authorized");
        // Unauthorized callers get an empty string instead of JSON.
        return ""; 
      }
    }
  }

  public STATES getCurrentState() {
    return currentState;
  }

  public void setCurrentState(STATES aCurrentState) {
    currentState = aCurrentState;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String aErrorMsg) {
    errorMsg = aErrorMsg;
  }
  
  /**
   * The error text is quoted as a JSON string. For example, CONFIG_ERROR with "bad" gives
   * {"response":2,"error":"bad"}, and CONFIG_OK gives {"response":0}.
   */
  public String toJson(STATES state, String errorMsg) {

    StringBuilder builder = new StringBuilder();
    builder.append("{\"");
    builder.append(KEY_RESPONSE_TYPE);
    builder.append("\":");
    builder.append(state.getId());
    
    // The error text is sent only with CONFIG_ERROR; a message left set together with another
    // state is dropped from the reply.
    if ((state == STATES.CONFIG_ERROR) && (errorMsg != null)) {
      builder.append(",\"");
      builder.append(KEY_ERROR_MESSAGE);
      builder.append("\":");
      builder.append(JSONObject.quote(errorMsg));
    }
    
    builder.append("}");

    return builder.toString();
  }

  /**
   * A caller passes only if two checks both succeed. First, the package name for the calling uid
   * must match an authorizedApps entry, ignoring case. Second, the SHA-256 digest of that
   * package's first signing certificate must equal an entry of authorizedSignatures. Any
   * exception, such as an unknown package name, gives false.
   */
  private boolean isCallerAuthorized() {
    try {
      PackageManager pm = getPackageManager();

      String client = pm.getNameForUid(Binder.getCallingUid());
      PackageInfo pi = pm.getPackageInfo(client, PackageManager.GET_SIGNATURES);
      if (pi == null) {
        throw new SecurityException("cannot find package for " + client);
      }
      boolean candidate = false;
      for (String[] elem : authorizedApps) {
        if (elem[0].equalsIgnoreCase(client)) {
          candidate = true;
          MiLog.d(TAG, "found '" + client + "'");
          break;
        }
      }
      if (!candidate) {
        MiLog.v(TAG, "N:'" + client + "'");
        return false;
      }
      // Only the first signature is checked; it is parsed as X.509 and re-encoded, so the digest
      // covers the encoded certificate.
      byte[] sigma = pi.signatures[0].toByteArray();
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
          sigma));
      MessageDigest md = MessageDigest.getInstance("SHA256");

      byte[] digest = md.digest(cert.getEncoded());
      for (byte[] signature : authorizedSignatures) {
        // MessageDigest.isEqual compares the whole arrays, so a digest of another length never
        // matches.
        if (MessageDigest.isEqual(digest, signature)) {
          return true;
        }
      }
      // if here, did not find a match
      MiLog.v(TAG, "unknown client signature:'" + client + "'");
    } catch (Exception ex) {
      MiLog.e(TAG, "caller authorization: " + ex.getMessage());
      return false;
    }

    return false;
  }

  /**
   * Returns the first installed package in authorizedApps array order and caches it in a static
   * field. The cache is never cleared in this class, so a package removed later keeps being
   * returned for the life of the process.
   */
  public static String getMobileAtWork(Context ctx) {
    if (installedMobileAtWorkBundleId == null) {
      String bundleId = null;
      boolean isInstalled = false;
      for (String[] elem : authorizedApps) {
        try {
          // NameNotFoundException only means this package is absent, and the scan moves on to the
          // next entry.
          PackageInfo pi = ctx.getPackageManager().getPackageInfo(elem[0], 0);
          if (pi != null) {
            bundleId = elem[0];
            isInstalled = true;
            installedMobileAtWorkBundleId = bundleId;
            MiLog.i(TAG, "installed M@W is " + bundleId);
            break;
          }
        } catch (PackageManager.NameNotFoundException nnfe) {
          // do nothing
        }

      }
      if (!isInstalled) {
        MiLog.i(TAG, "M@W is not installed on this device ");
      }
      return bundleId;
    } else {
      return installedMobileAtWorkBundleId;
    }

  }

}
