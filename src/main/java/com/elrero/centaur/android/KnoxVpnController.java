/*
 * Runs a bound Android service whose AIDLStub answers IKnoxVpnService calls by keeping VPN
 * profiles parsed from JSON. Profiles live in a synchronized map shared through GlobalState, and
 * each one is mirrored to its own SharedPreferences file named "PF-" plus the profile name, so a
 * profile missing from the map is reloaded on demand by getVendorProfile. The active profile name
 * is kept in GlobalState and persisted under ACTIVE_PROFILE, so onCreate can restore it. Starting
 * a connection starts and binds MIVpnService and marks the profile CONNECTING; stopping sends a
 * binder transaction, then unbinds and stops that service.
 */
package com.elrero.centaur.android;

import android.app.Service;
import android.app.enterprise.CertificateInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.elrero.common.MiLog;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class KnoxVpnController extends Service {

    protected static final String TAG = "KnoxVpnController";
    private static final String VPN_PROFILE_PREFS = "VPN_PROFILE_PREFS";
    private static final String ACTIVE_PROFILE = "ACTIVE_PROFILE";
    /**
     * Name-to-profile cache, the same instance that GlobalState holds, so edits here are seen
     * wherever GlobalState hands it out. It is a Collections.synchronizedMap, so iterating its
     * views must hold the map's lock, as getAllConnections does.
     */
    private Map<String, VpnProfile> profiles;
    /**
     * Binder of MIVpnService, set by serviceConnection and cleared on disconnect; stopConnection
     * sends its transaction through it.
     */
    private IBinder vpnServiceBinder;
    /**
     * Decides the branch in startConnection (bind only when false) and in stopConnection (tear
     * down only when true).
     */
    private boolean serviceBound;
    /**
     * Callbacks for the MIVpnService binding. stopConnection also calls onServiceDisconnected
     * directly after unbindService, because the framework does not deliver that callback for a
     * voluntary unbind.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            vpnServiceBinder = service;
            serviceBound = true;
            // getInterfaceDescriptor is a remote call and may throw; it only feeds the log line,
            // so a failure is reported while the binder and the bound flag stay set.
            try {
                MiLog.d(TAG, "Bound service " + componentName + " : " + service.getInterfaceDescriptor());
            } catch (RemoteException re) {
                MiLog.reportException(TAG, re);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            vpnServiceBinder = null;
            MiLog.d(TAG, "Unbound service " + componentName);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        MiLog.d(TAG, "KNOX Controller onBind");
        // Each bind gets a new stub, but every stub works on this service instance's shared map
        // and binding fields.
        return new AIDLStub(this);
    }

    @Override
    public void onCreate() {
        MiLog.d(TAG, "KNOX Controller onCreate");
        super.onCreate();
        // Registers this instance with ConfigurationParserKNOX; onDestroy sets it back to null.
        ConfigurationParserKNOX.setConfigService(this);
        // Reuses the map held by GlobalState, so cached profiles survive this service being
        // destroyed and recreated in the same process; only when none exists is a new synchronized
        // map made and stored back.
        this.profiles = ((GlobalState)getApplication()).getVpnProfiles();
        if (this.profiles == null) {
            this.profiles = Collections.synchronizedMap(new HashMap<String, VpnProfile>());
            ((GlobalState)getApplication()).setVpnProfiles(this.profiles);
        }
        // Restores the active profile name saved by setActiveProfile; getString yields null when
        // nothing was saved.
        SharedPreferences preferences = getApplication().getSharedPreferences(VPN_PROFILE_PREFS, Context.MODE_PRIVATE);
        ((GlobalState)getApplication()).setProfName(preferences.getString(ACTIVE_PROFILE, null));
        AppConfigManager.setCurrentEnvironment(AppConfigManager.ACMTYPE.ACM_KNOX);
    }

    @Override
    public void onDestroy() {
        MiLog.d(TAG, "KNOX Controller onDestroy");
        ConfigurationParserKNOX.setConfigService(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MiLog.d(TAG, "KNOX Controller OnStartCommand " + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Applies the state and error text to the active profile only. With no active name, or an
     * active name absent from the map, it just logs; unlike getVendorProfile it does not load the
     * profile from preferences.
     */
    public void setCurrentState(VpnProfile.CONNSTATE state, String error) {
        String profileName = ((GlobalState)getApplication()).getProfName();
        if (profileName == null || profileName.isEmpty()) {
            MiLog.i(TAG, "Havenot get any VPN profile to start yet.");
            return;
        }
        if (this.profiles.containsKey(profileName)) {
            this.profiles.get(profileName).state = state;
            this.profiles.get(profileName).errMsg = error;
            MiLog.d(TAG, "Set profile " + profileName + " state to " + state.name() + " : " + error);
        } else {
            MiLog.w(TAG, "setCurrentState to non-existing profile " + profileName);
        }
    }

    /**
     * Returns the active profile's vendor JSON as text: null when no profile is active, and "{}"
     * when the profile can't be found or its JSON lacks the expected sections. getVendorProfile
     * may load the profile from preferences first.
     */
    public String getActiveProfile() {
        String profileName = ((GlobalState)getApplication()).getProfName();
        if (profileName != null && ! profileName.isEmpty()) {
            try {
                VpnProfile profile = getVendorProfile(profileName);
                JSONObject vendor = profile != null
                        ? profile.config.getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("vendor") : new JSONObject();
                // When the profile is null the vendor object is empty, so the length check
                // short-circuits before profile.inKnox would be dereferenced. Profiles not added
                // by the system uid return their vendor section unchanged.
                if (vendor.length() == 0 || ! profile.inKnox) {
                    return vendor.toString();
                }

                // Copies key by key, so the puts below change only the returned text, not the
                // stored config.
                JSONObject inKnox = new JSONObject();
                Iterator<String> vendorKeys = vendor.keys();
                while(vendorKeys.hasNext()){
                    String k = vendorKeys.next();
                    Object v = vendor.get(k);
                    inKnox.put(k, v);
                }
                // These three puts overwrite any same-named vendor keys. For example a vendor of
                // {"host":"a","EnableUserControl":"True"} comes back with host "a" and
                // EnableUserControl "False".
                inKnox.put("EnableUserControl", "False");
                inKnox.put("HideUserControl", "True");
                inKnox.put("appRunningCheckIntervalSec", "0");

                return inKnox.toString();
            } catch (JSONException je) {
                MiLog.e(TAG, je.toString());
                return "{}";
            }
        }

        MiLog.i(TAG, "Havenot get any VPN profile to start yet.");
        return null;
    }

    /**
     * Updates the in-memory name and writes it synchronously with commit, so the next onCreate
     * restores it. startConnection passes null on failure; putString with null removes the key, so
     * later reads yield null.
     */
    public void setActiveProfile(String profileName) {
        ((GlobalState)getApplication()).setProfName(profileName);
        SharedPreferences preferences = getApplication().getSharedPreferences(VPN_PROFILE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ACTIVE_PROFILE, profileName);
        editor.commit();
    }

    /**
     * Compares ignoring case, while the profile map and the "PF-" file names use the exact name.
     */
    public boolean isActiveProfile(String profileName) {
        return profileName != null &&
                profileName.equalsIgnoreCase(((GlobalState)getApplication()).getProfName());
    }

    /**
     * Parses the JSON and reads KNOX_VPN_PARAMETERS.profile_attribute.profileName and
     * KNOX_VPN_PARAMETERS.vendor; if either is missing, JSONException is thrown before the map or
     * preferences change. Returns the profile name, which becomes the map key.
     */
    public String addVendorProfile(String jsonProfile, int fromUid) throws JSONException {
        MiLog.d(TAG, "addVendorProfile from " + fromUid);
        VpnProfile profile;
        JSONObject object = new JSONObject(jsonProfile);

        String profileName = object.getJSONObject("KNOX_VPN_PARAMETERS")
                .getJSONObject("profile_attribute").getString("profileName");
        // Rejects profiles without a vendor section
        object.getJSONObject("KNOX_VPN_PARAMETERS")
                .getJSONObject("vendor");

        // Per-profile preference file; the "config" key marks a stored profile.
        SharedPreferences preferences = this.getSharedPreferences("PF-" + profileName, Context.MODE_PRIVATE);
        // For a name not yet cached, a stored profile is restored with importFrom and then given
        // the new JSON as config; if the import fails, a fresh profile is built from the JSON. A
        // cached profile keeps its other fields and gets only the new config.
        if (!this.profiles.containsKey(profileName)) {
            if (preferences.contains("config")) {
                try {
                    profile = new VpnProfile();
                    profile.importFrom(preferences);
                    profile.config = object;
                    this.profiles.put(profileName, profile);
                } catch (JSONException je) {
                    profile = new VpnProfile(object);
                    this.profiles.put(profileName, profile);
                }
            } else {
                profile = new VpnProfile(object);
                this.profiles.put(profileName, profile);
            }
        } else {
            profile = this.profiles.get(profileName);
            profile.config = object;
        }

        // Recomputed on every add, so the same profile added again from a non-system uid loses the
        // flag. getActiveProfile reads it to add the user-control overrides.
        profile.inKnox = (fromUid == android.os.Process.SYSTEM_UID);

        // Persists the profile to its "PF-" file so getVendorProfile can rebuild it after the map
        // loses it.
        profile.exportTo(preferences);
        return profileName;
    }

    /**
     * Cached profiles are returned directly; otherwise the "PF-" file is imported and cached when
     * it holds "config". A stored profile that fails to import has its file cleared, so the name
     * returns null now and afterwards. Unknown names return null.
     */
    public VpnProfile getVendorProfile(String profileName) {
        if (! this.profiles.containsKey(profileName)) {
            SharedPreferences preferences = this.getSharedPreferences("PF-" + profileName, Context.MODE_PRIVATE);
            if (preferences.contains("config")) {
                MiLog.d(TAG, "Has the profile " + profileName + " in preferences, loading...");
                try {
                    VpnProfile profile = new VpnProfile();
                    profile.importFrom(preferences);
                    this.profiles.put(profileName, profile);
                } catch (JSONException je) {
                    MiLog.e(TAG, "JSON exception in getVendorProfile " + profileName);
                    MiLog.reportException(TAG, je);
                    preferences.edit().clear().commit();
                }
            }
        }
        // Checked again because the branch above may have just added the profile.
        return this.profiles.containsKey(profileName) ? this.profiles.get(profileName) : null;
    }

    /**
     * Clears the "PF-" file and drops the map entry. The result reflects the map only, so a
     * profile that existed only on disk is cleared yet reported as false.
     */
    public boolean removeVendorProfile(String profileName) {
        MiLog.d(TAG, "removeVendorProfile: " + profileName);
        SharedPreferences preferences = this.getSharedPreferences("PF-" + profileName, Context.MODE_PRIVATE);
        if (preferences.contains("config")) {
            preferences.edit().clear().commit();
        }
        VpnProfile prof = this.profiles.remove(profileName);
        return prof != null;
    }

    /**
     * Resolves the binder caller's uid to a package name for log lines, so it only has meaning on
     * a binder thread. If getPackageInfo fails, the name from getNameForUid is still returned;
     * "unknown" remains only when getNameForUid itself throws SecurityException.
     */
    private String getCaller() {
        // Keeps the last resolved name when the package lookup fails
        String callingName = "unknown";
        try {
            PackageManager packageManager = getPackageManager();
            callingName = packageManager.getNameForUid(Binder.getCallingUid());
            PackageInfo packageInfo = packageManager.getPackageInfo(callingName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                throw new SecurityException("cannot find package for " + callingName);
            }
        } catch (SecurityException se) {
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        return callingName;
    }

    /**
     * Binder stub behind onBind. Its calls run on binder threads and mostly return 0 for success,
     * 1 for an unknown profile or bad JSON, and -1 when starting or stopping throws.
     */
    private class AIDLStub extends IKnoxVpnService.Stub {
        private Service service;

        public AIDLStub(Service srv) {
            this.service = srv;
        }

        @Override
        public int createConnection(final String jsonProfile) throws RemoteException {
            try {
                if (!GlobalState.isReleasePackage()) {
                    MiLog.v(TAG, getCaller() + " creating profile: " + jsonProfile);
                }
                String profileName = addVendorProfile(jsonProfile, Binder.getCallingUid());
                MiLog.i(TAG, getCaller() + " createConnection: " + profileName);
                MiLog.d(TAG, "Current active profile name is " + ((GlobalState)getApplication()).getProfName());
                return 0;
            } catch (JSONException je) {
                MiLog.e(TAG, "JSON exception in createConnection");
                MiLog.reportException(TAG, je);
                return 1;
            }
        }

        @Override
        public int removeConnection(final String profileName) throws RemoteException {
            MiLog.i(TAG, getCaller() + " removeConnection: " + profileName);
            boolean deleted = KnoxVpnController.this.removeVendorProfile(profileName);

            if (KnoxVpnController.this.isActiveProfile(profileName)) {
                if (MIVpnService.getMiVpnService() != null) {
                    Intent intent = new Intent(MIVpnService.MSG_CONFIG_UPDATE);
                    intent.putExtra("Caller", Binder.getCallingUid());
                    LocalBroadcastManager.getInstance(MIVpnService.getMiVpnService()).sendBroadcast(intent);
                } else {
                    MiLog.d(TAG, "VpnService not ready");
                }
            }

            return deleted ? 0 : 1;
        }

        @Override
        public List<String> getAllConnections() throws RemoteException {
            MiLog.d(TAG, getCaller() + " getAllConnections: ");
            List<String> conns = new LinkedList<String>();
            // Holds the synchronized map's lock while iterating its values. Only cached profiles
            // are listed; ones stored only in preferences are not loaded here.
            synchronized (KnoxVpnController.this.profiles) {
                for (VpnProfile profile: KnoxVpnController.this.profiles.values()) {
                    conns.add(profile.config.toString());
                }
            }
            return conns;
        }

        @Override
        public String getConnection(String profileName) throws RemoteException {
            MiLog.d(TAG, getCaller() + " getConnection: " + profileName);
            VpnProfile profile = KnoxVpnController.this.getVendorProfile(profileName);
            return profile != null ? profile.config.toString() : null;
        }

        @Override
        public boolean setUserCertificate(String profileName, byte[] bytes, String s) throws RemoteException {
            MiLog.d(TAG, getCaller() + " unsupported setUserCertificate: " + profileName);
            return false;
        }

        @Override
        public boolean setCACertificate(String profileName, byte[] bytes) throws RemoteException {
            MiLog.d(TAG, getCaller() + " unsupported setCACertificate: " + profileName);
            return false;
        }

        @Override
        public CertificateInfo getUserCertificate(String profileName) throws RemoteException {
            MiLog.d(TAG, getCaller() + " unsupported getUserCertificate: " + profileName);
            return null;
        }

        @Override
        public CertificateInfo getCACertificate(String profileName) throws RemoteException {
            MiLog.d(TAG, getCaller() + " unsupported getCACertificate: " + profileName);
            return null;
        }

        @Override
        public int startConnection(String profileName) throws RemoteException {
            MiLog.i(TAG, getCaller() + " startConnection: " + profileName);
            VpnProfile profile = KnoxVpnController.this.getVendorProfile(profileName);
            if (profile != null) {
                if (!KnoxVpnController.this.serviceBound) {
                    try {

                        MainActivity.setEnableTunnel(getApplication(), true);
                        MIVpnService.setConfigValidationResult(null);

                        KnoxVpnController.this.setActiveProfile(profileName);

                        Intent vpnIntent = new Intent(KnoxVpnController.this, MIVpnService.class);
                        startService(vpnIntent);

                        // The action is set after startService has used the intent, so only the
                        // bind request carries VpnService.SERVICE_INTERFACE.
                        vpnIntent.setAction(VpnService.SERVICE_INTERFACE);

                        KnoxVpnController.this.bindService(vpnIntent, KnoxVpnController.this.serviceConnection, Context.BIND_AUTO_CREATE);

                        // bindService is asynchronous, so serviceBound stays false until
                        // onServiceConnected runs; a second startConnection before then repeats
                        // the start and bind.
                        profile.state = VpnProfile.CONNSTATE.CONNECTING;

                        MiLog.d(TAG, "Set profile " + profileName + " state to " + profile.state.name());

                        MiLog.i(TAG, profileName + " VPN is started by " + KnoxVpnController.this.getCaller());
                        return 0;
                    } catch (Exception re) {
                        MiLog.reportException(TAG, re);
                        KnoxVpnController.this.setActiveProfile(null);
                        return -1;
                    }
                } else {
                    MiLog.d(TAG, profileName + " already connected");
                    return 0;
                }
            }

            return 1;
        }

        @Override
        public int stopConnection(String profileName) throws RemoteException {
            MiLog.i(TAG, getCaller() + " stopConnection: " + profileName);
            VpnProfile profile = KnoxVpnController.this.getVendorProfile(profileName);
            if (profile != null) {
                if (KnoxVpnController.this.serviceBound) {
                    try {
                        profile.state = VpnProfile.CONNSTATE.DISCONNECTING;

                        MiLog.d(TAG, "Set profile " + profileName + " state to " + profile.state.name());

                        Intent vpnIntent = new Intent(KnoxVpnController.this, MIVpnService.class);

                        Parcel data = Parcel.obtain();
                        boolean ret = KnoxVpnController.this.vpnServiceBinder.transact(IBinder.LAST_CALL_TRANSACTION, data, null, 0);
                        data.recycle();
                        MiLog.d(TAG, "Binder.trasact return " + ret);

                        MainActivity.setEnableTunnel(getApplication(), false);
                        KnoxVpnController.this.unbindService(KnoxVpnController.this.serviceConnection);

                        // Resets vpnServiceBinder and serviceBound right away, since unbindService
                        // does not trigger this callback.
                        KnoxVpnController.this.serviceConnection.onServiceDisconnected(vpnIntent.getComponent());

                        KnoxVpnController.this.stopService(vpnIntent);

                        MiLog.i(TAG, profileName + " VPN is stopped by " + KnoxVpnController.this.getCaller());
                        return 0;
                    } catch (Exception re) {
                        MiLog.reportException(TAG, re);
                        return -1;
                    }
                } else {
                    MiLog.d(TAG, profileName + " haven't connected yet");
                    return 0;
                }
            }

            return 1;
        }

        @Override
        public int getState(String profileName) throws RemoteException {
            VpnProfile profile = KnoxVpnController.this.getVendorProfile(profileName);
            VpnProfile.CONNSTATE state = (profile == null) ? VpnProfile.CONNSTATE.DELETED : profile.state;
            MiLog.d(TAG, getCaller() + " getState: " + profileName + " return " + state.name());
            return state.getState();
        }

        @Override
        public String getErrorString(String profileName) throws RemoteException {
            VpnProfile profile = KnoxVpnController.this.getVendorProfile(profileName);
            // Unknown profiles yield an empty string rather than null.
            String errMsg = (profile == null) ? "" : profile.errMsg;
            MiLog.d(TAG, getCaller() + " getErrorString: " + profileName + " return " + errMsg);
            return errMsg;
        }

        @Override
        public int setVpnModeOfOperation(String profileName, int mode)
                                      throws RemoteException {
            MiLog.d(TAG, getCaller() + " setVpnModeOfOperation: "
                  + profileName + " to " + ((mode != 0) ? "FIPS" : "non-FIPS"));
            VpnProfile profile = KnoxVpnController.this.getVendorProfile(profileName);
            if (profile != null) {
                profile.modeFIPS = mode;
                return 0;
            }
            return 1;
        }

        @Override
        public int getVpnModeOfOperation(String profileName) throws RemoteException {
            MiLog.d(TAG, getCaller() + " getVpnModeOfOperation: " + profileName);
            VpnProfile profile = KnoxVpnController.this.getVendorProfile(profileName);
            // Unknown profiles report mode 0, the same value as non-FIPS.
            return (profile == null) ? 0 : profile.modeFIPS;
        }

        @Override
        public boolean setServerCertValidationUserAcceptanceCriteria(String profileName,
                                                                  boolean enableValidation,
                                                                  List criteria,
                                                                  int freqSec)
                                                           throws RemoteException {
            MiLog.d(TAG, getCaller() + " unsupported setServerCertValidationUserAcceptanceCriteria: "
                  + profileName + " to " + Boolean.toString(enableValidation));
            return false;
        }

        @Override
        public boolean setAutoRetryOnConnectionError(String profileName, boolean enable)
                                               throws RemoteException {
            MiLog.d(TAG, getCaller() + " setAutoRetryOnConnectionError: "
                    + profileName + " to " + Boolean.toString(enable));
            VpnProfile profile = KnoxVpnController.this.getVendorProfile(profileName);
            if (profile == null) return false;
            profile.autoRetry = enable;
            return true;
        }
    }
}
