/*
 * Runs the device VPN as one OS tun tunnel (tag TAG_OS_TUN) built with VpnService.Builder, plus
 * any number of app tunnels keyed by tag, each an SSL channel opened with an HTTP POST handshake.
 * onStartCommand starts a create thread that loads the configuration, builds the tun interface
 * from a placeholder handshake response and calls connectTunnel for every configured tag.
 * connectTunnel runs one reconnect thread per tag, and that thread calls startVPN until a channel
 * is up and a RelayThread is moving packets between the tun channel and the app tunnels.
 * configureVPNService fills the shared MultiTagsMaps (tun IPs, DNS servers, search domains) from
 * handshake headers and rebuilds the tun interface when they grow. All of this shares
 * tunnelTuples, mInterface and the shutdownTunnel flag. Status reaches a bound activity through a
 * Messenger, or a notification when none is bound, and broadcast receivers trigger reconnects on
 * network, configuration and package changes.
 */
package com.elrero.centaur.android;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;
import com.elrero.common.utils.UtilHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts both as the system VpnService and as the IVPNConfigHolder that hands vpnConfig, the tun
 * descriptor and the tun channel to other components.
 */
public class MIVpnService extends VpnService implements Handler.Callback, IVPNConfigHolder {
	/**
	 * Set in onCreate and cleared in onDestroy, so static helpers such as isRestarting and
	 * getMiVpnService see null whenever no service instance is live.
	 */
	static private MIVpnService miVpnService = null;
    private static final String TAG = "MIVpnService";

    /**
     * Filled by getUserAgent with, in order, the container environment (empty for native or
     * unknown), the app version and the OS version.
     */
    private static final String USER_AGENT = "ElreRo/Android %s VPN/V%s/%s";
    /**
     * Size of every handshake buffer; createAppTunnel writes the request into it and then makes a
     * single read of the response into the same buffer.
     */
    private static final int BUFSZ = 131070;
    /**
     * Together with prefix 0 this is the default route that sends all traffic into the tun when no
     * routes are configured.
     */
    private static final String ALL_NET = "0.0.0.0";
    /**
     * Used for a configured or default tun address; HOST_PREFIX is used for per-tunnel device IPs
     * and for routes to announced DNS servers.
     */
    private static final int SUBNET_PREFIX = 24;
    private static final int HOST_PREFIX = 32;

    /**
     * Action of the local broadcast carrying a new configuration; handleConfigurationsUpdate also
     * compares against it to choose a parser by caller uid.
     */
    public static String MSG_CONFIG_UPDATE = "configUpdate";
    /**
     * Preferences file and key holding the last alarm interval in seconds, so setupAlarm can tell
     * whether the repeating alarm must be rescheduled.
     */
    private static final String VPN_SERVICE_PREFS = "VPN_SERVICE_PREFS";
    /**
     * Action of the intent aimed at AutoStartReceiver; the same intent is used to create, look up
     * and cancel the alarm's PendingIntent.
     */
    private static final String ALARM_ACTION = "ALARM_ACTION";
    private static final String ALARM_INTERVAL = "ALARM_INTERVAL";
    /**
     * Both fields are set by initAlarmManager in onCreate; setupAlarm, cancelAlarm and
     * isAlarmRunning rely on them being set first.
     */
    private static AlarmManager alarmManager  = null;
    private static Intent alarmAutoStartIntent = null;

    // the MIServer connection supports only IP VPN packet tunneling
    private static final int supportedIpVpnPktEncodingVersion = 1;

    private PendingIntent mConfigureIntent;
    /**
     * Static and volatile so the setter and the create thread see one value; null means the
     * configuration has not been processed yet, which makes onStartCommand and canStartTunnel run
     * processConfiguration.
     */
    private static volatile ConfigValidationResult configValidationResult = null;

    public static MIVpnService getMiVpnService() {
        return miVpnService;
    }

    /**
     * Its binder is handed out by onBind to app clients, and the service also posts
     * MSG_CONNECT_SOCKET to it so connect requests from relay and connect threads run on the
     * handler's looper thread.
     */
    private Messenger messenger = new Messenger(new MessageHandler());
    /**
     * Reply-to messenger of the last MSG_CONNECT or MSG_BIND; while it is null,
     * sendMessageToActivity falls back to notifications.
     */
    private Messenger activityMessenger;
    /**
     * Current configuration snapshot, refreshed from GlobalState in onStartCommand, canStartTunnel
     * and handleConfigurationsUpdate, where it is also compared with the new configuration to find
     * changed tags.
     */
    private VpnConfiguration vpnConfig;

    /**
     * Stores the last status sent to the UI so it can be replayed when an activity connects;
     * messageResourceId -1 marks an empty slot.
     */
    static class ActivityMessage {
        public int messageResourceId;
        public Object messageParams;
        public String additionalInfo;
        public int messageType;

        public ActivityMessage() {
            reset();
        }

        /**
         * Used to save the current state before it is overwritten by the "getting configuration"
         * message, so the state can be shown again afterwards.
         */
        public ActivityMessage(ActivityMessage one) {
            messageResourceId = one.messageResourceId;
            messageParams = one.messageParams;
            additionalInfo = one.additionalInfo;
            messageType = one.messageType;
        }

        /**
         * Only the resource id is cleared; the other fields keep their values but are ignored
         * because every reader checks for -1 first.
         */
        public void reset() {
            messageResourceId = -1;
        }
    }

    /**
     * Per-tag tunnel state: channel is the live connection; chanbuf is a PipeSocketImpl that
     * stores outgoing packets while the channel is down and retry on demand is set; relayThread
     * and relayLooper read the channel; reconThread runs the connect loop.
     */
    static class TunnelTuple {
        public Object             tag;
        /**
         * True from the start of the connect thread until startVPN succeeds; isRestarting reads
         * it.
         */
        public boolean            restarting;
        public SocketTunnelInterface      channel;
        public SocketTunnelInterface      chanbuf;
        public Thread             relayThread;
        public Looper             relayLooper;
        public Thread             reconThread;
        public ActivityMessage    lastState = new ActivityMessage();
        public ActivityMessage    lastText = new ActivityMessage();
        public String             serverErrorMsg = "";
        public String             configErrorMsg = "";

        TunnelTuple(Object t) {
            tag          = t;
            restarting   = false;
        }

        public void resetErrorMessages() {
            serverErrorMsg = "";
            configErrorMsg = "";
        }
    }

    /**
     * Relay threads detached by closeTunnelTuple, mapped to the time of detachment;
     * cleanZombieRelayThreads removes finished ones and logs the oldest.
     */
    private Map<Thread, Long> zombieRelayThreads = Collections.synchronizedMap(new HashMap<Thread, Long>());
    /**
     * A synchronized map makes single calls atomic, but iteration and find-or-create sequences
     * lock on the map object itself, as in connectTunnel, getOsTunChannel and stopTunnelBase.
     */
    private Map<Object, TunnelTuple> tunnelTuples = Collections.synchronizedMap(new HashMap<Object, TunnelTuple>());

    /**
     * The established tun descriptor; closers use getAndSet(null) so only the thread that takes a
     * non-null value closes it.
     */
    private AtomicReference<ParcelFileDescriptor> mInterface = new AtomicReference<>();
    /**
     * Lets onStartCommand refuse to start a second create thread while one is still alive.
     */
    private Thread createThread = null;
    PerfCounters perfCntr = new PerfCounters();
    private final SimpleDateFormat simpleDateFormat
            = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Holds the placeholder response and is also the lock that serializes configureVPNService
     * between connect threads; startVPN compares each real response with it and skips
     * reconfiguring when the remaining bytes are equal.
     */
    private ByteBuffer handshakeBuffer;    // shared between vpn tunnel connections.

    /**
     * DNS servers of the underlying non-VPN network, with the optional split DNS device IP at
     * index 0; mapDNSServers pairs tun DNS servers with these by index.
     */
    public ArrayList<InetAddress> deviceDNSList = new ArrayList<>();
    /**
     * Maps a string to the set of tunnel tags that announced it; a key is removed when its last
     * tag goes, so keySet is the union of what all tunnels announced.
     */
    static class MultiTagsMap extends HashMap<String, Set<Object>> {
        /**
         * Creates the tag set for a new key; adding a tag twice keeps one copy because the value
         * is a HashSet.
         */
        public void add(String key, Object tag) {
            Set<Object> u = get(key);
            if(u == null) {
                u = new HashSet<>();
                put(key, u);
            }
            u.add(tag);
        }
        /**
         * Removing a tag that the key does not hold, or a key that is absent, changes nothing.
         */
        public void remove(String key, Object tag) {
            Set<Object> u = get(key);
            if(u != null) {
                u.remove(tag);
                if(u.size() == 0) remove(key);
            }
        }
    };

    // when VPN Tunnel is creating, we will obtain the server IPs for split-DNS, they shared by multiple tunnel.
    public MultiTagsMap serverDNSIpList = new MultiTagsMap();
    /**
     * Search domains announced by the tunnels, keyed by domain, used for the tun only when the
     * configuration gives no search domain list.
     */
    public MultiTagsMap searchDomainList = new MultiTagsMap();
    /**
     * Device tun IPs announced in handshakes; each tag holds at most one IP because
     * configureVPNService replaces the tag's old entry.
     */
    public MultiTagsMap deviceTunIPList = new MultiTagsMap();   // map from device tun IP to tag

    private final int INITIAL_CAPACITY = 2;
    /**
     * Maps each tun DNS server to the device DNS server at the same index; rebuilt by
     * configureVPNService and getSystemDNSServers and read through matchDNS.
     */
    public HashMap<InetAddress, InetAddress> dnsMap = new HashMap<>(INITIAL_CAPACITY); //DNS Mapping

    /**
     * Underlying network chosen by getSystemDNSServers; it is reset to null to force a fresh
     * lookup on network change, configuration change and full stop.
     */
    public  Network activeNetwork;
    /**
     * First non-link-local address of the underlying network, with port 0.
     */
    public InetSocketAddress interfaceIP;

    /**
     * Receivers are created once and registered only while their flag is false; closeReceivers
     * clears the flags so onCreate can register them again.
     */
    private NetStatusReceiver networkChangeReceiver = null;
    private Boolean isNetworkReceiverRegistered  = false;
    private AppConfigurationsReceiver appReceiver = null;
    private Boolean isAppReceiverRegistered = false;
    /**
     * Service-level error texts that generateRetryInfoMsg shows for a null tag; networkErrorMsg is
     * rewritten by every isNetworkAvailable call.
     */
    private String  serverErrorMsg = "";
    private String  configErrorMsg = "";
    private String  networkErrorMsg = "";

    /**
     * Status slots for messages sent without a tag, or for a tag that has no tuple yet.
     */
    ActivityMessage lastState = new ActivityMessage();
    ActivityMessage lastText = new ActivityMessage();
    /**
     * Set by a full stop in stopTunnelBase and cleared by the create thread; while true, connect
     * loops exit and startVPN refuses to connect.
     */
    private volatile boolean shutdownTunnel;

    /**
     * Returns START_STICKY on every path so the system restarts the service; the work runs on a
     * separate create thread because it blocks on configuration and network.
     */
    @Override
    public  int  onStartCommand(final Intent intent, int flags, final int startId){
        MiLog.d(TAG, "service OnStartCommand " + startId);
        final GlobalState gs = (GlobalState)getApplication();
        // The user's switch is checked first, so with the tunnel turned off no configuration is
        // loaded and no thread is started.
        if (!MainActivity.getEnableTunnel(gs)) {
            MiLog.d(TAG, "User Intent is off. Not attempting to Connect Tunnel");
            return START_STICKY;
        }

        // A second start command arriving while the create thread is still working is dropped
        // instead of running the setup twice.
        if (createThread != null && createThread.isAlive()) {
            MiLog.i(TAG, "Create Thread has already been running, exit now!");
            return START_STICKY;
        }

        createThread = new Thread("create-thread") {
            public void run() {
                // it is needed to load user vpnConfig into Global state because we might get the relaunch intent
                // so the constructor would not get called but onStartCommand will be called immediately.
                gs.loadUserPrefs();
                // The OS tun is set up only when no tun interface exists; otherwise the thread
                // goes straight to connecting the app tunnels.
                if (mInterface.get() == null) {
                    MiLog.i(TAG, "----Received VPN start command----");
                    // Clears a shutdown left by an earlier stop so the connect loops started below
                    // can run.
                    setShutdownTunnel(false);
                    ActivityMessage actmsg = null;
                    // On the first start the configuration is processed with the NONE parser while
                    // "getting configuration" is shown; afterwards the saved earlier state is
                    // shown again, or lastState is cleared so a replay falls back to started or
                    // stopped.
                    if (configValidationResult == null) {
                        if (lastState.messageResourceId != -1) {
                            // this is the case when no configuration received yet, we will set the message
                            // to "waiting for configuration", however, we want to save this message to
                            // display it after obtaining the configuration
                            actmsg = new ActivityMessage(lastState);
                        }
                        sendMessageToActivity(R.string.srv_msg_config, "", "",
                                Constants.STATE_GETING_CONF);
                        configValidationResult = AppConfigManager.processConfiguration(gs,
                                ConfigurationParserFactory.CfgParserType.NONE);
                        if (actmsg != null)   // We are waiting for configuration - keep it displayed
                            sendMessageToActivity(actmsg.messageResourceId, actmsg.messageParams, actmsg.additionalInfo,
                                    actmsg.messageType);
                        else
                            lastState.reset();
                    }

                    // setupAlarm reads the interval from vpnConfig, so vpnConfig must be refreshed
                    // first.
                    vpnConfig = gs.getVpnConfig();
                    setupAlarm();
                    // The underlying network's DNS is looked up only when unknown;
                    // handleNetworkChange and config changes clear activeNetwork to force a new
                    // lookup.
                    if (activeNetwork == null)
                        getSystemDNSServers();

                    if (handshakeBuffer == null) {
                        // placeholder handshake response, used to set up the tun interface before any server answer
                        String resp = "HTTP/1.1 200 OK\r\n\r\n";
                        // flip sets the limit to the response length, because configureVPNService
                        // parses the backing array from 0 to the limit; parsed as a 200 response
                        // with no headers, it builds the tun from configuration alone.
                        handshakeBuffer = ByteBuffer.allocate(BUFSZ);
                        handshakeBuffer.put(resp.getBytes()).flip();
                    }
                    // The OS tun starts only on OK, meaning the configuration is valid and VPN
                    // consent was given; on ERR_USER_CONSENT canStartTunnel has already sent the
                    // consent message.
                    StatusCode sc = canStartTunnel(VpnConfiguration.TAG_OS_TUN);
                    if (sc == StatusCode.OK) {
                        try {
                            configureVPNService(VpnConfiguration.TAG_OS_TUN, handshakeBuffer);
                            // connectNow true starts the OS tun connect thread without the initial
                            // retry wait.
                            connectTunnel(VpnConfiguration.TAG_OS_TUN, true);
                        }
                    catch (Exception e) {
                            MiLog.reportException(TAG, e);
                        }
                    } else {
                        MiLog.w(TAG, "Cannot start OS_TUN : "+sc.name());
                    }
                }
                // Each tag is handled by state: no tuple connects now, a tuple without a channel
                // connects now only if it has no buffer socket (otherwise it waits for buffered
                // packets), and a connected tuple is left alone.
                if (vpnConfig != null && !vpnConfig.isEmpty()) {
                    Collection<? extends Object> tags = vpnConfig.getTunnelTags();
                    for (Object tag : tags) {
                        TunnelTuple tuple = tunnelTuples.get(tag);
                        if (tuple == null) {
                            connectTunnel(tag, true);
                        } else if (tuple.channel == null) {
                            connectTunnel(tag, tuple.chanbuf == null);
                        } else {
                            MiLog.v(TAG, "--- " + tag + " VPN is already connected--- " + tuple.channel.getConnInfo());
                        }
                    }
                }

                // periodically, check the zombie relay threads, if some threads are finished
                // try to remove them for book keeping
                cleanZombieRelayThreads();
            }
        };
        createThread.start();

        return START_STICKY;
    }

    /**
     * Sets the static instance, prepares the alarm objects and registers the receivers; any
     * exception is only logged, so the service is still created.
     */
    public void onCreate() {
        MiLog.v(TAG, "service on create called");
        try {
            super.onCreate();
            GlobalState gs = ((GlobalState) getApplication());
            gs.loadUserPrefs();
            miVpnService = this;
            initAlarmManager();
            setupReceivers();
        }
        catch (Exception e) {
            MiLog.e(TAG, e.toString());
        }
    }

    @Override
    public void onDestroy() {
        MiLog.v(TAG, "service on destroy called");
        // Receivers are unregistered before the static instance is cleared, so a late broadcast
        // still finds the service.
        closeReceivers();
        super.onDestroy();
        miVpnService = null;
    }

    /**
     * Called when the system revokes the VPN permission; the stop also ends the service.
     */
    @Override
    public void onRevoke() {
        MiLog.d(TAG, "VPN Revoke called");
        stopTunnel();
        super.onRevoke();
    }

    /**
     * message.what is used directly as a string resource id for a short toast; the message is
     * always reported as handled.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message != null) {
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Returns true when at least one tuple is restarting, and false with no live service or no
     * tuples; the map is locked while its values are iterated.
     */
    public static boolean isRestarting() {
        boolean restarting = false;
        if(miVpnService != null) {
            synchronized(miVpnService.tunnelTuples) {
                if(miVpnService != null) {
                    for (TunnelTuple tuple : miVpnService.tunnelTuples.values()) {
                        if (tuple != null) {
                            if (restarting || tuple.restarting) {
                                restarting = true;
                            } else {
                                restarting = false;
                            }
                        }
                    }
                }
            }
        }
        return restarting;
    }

    /**
     * Per-tag check; an unknown tag counts as not restarting.
     */
    public boolean isRestarting(Object tag) {
        TunnelTuple tuple = tunnelTuples.get(tag);
        return (tuple != null && tuple.restarting);
    }

    private boolean startVPN(Object tag) {
        // returns true when no further connect attempt is needed: the tunnel is up, user consent is pending,
        // the service is shutting down or the tunnel is unknown.
        // returns false when the caller should schedule the next reconnection.
        boolean result = false;
        // canStartTunnel also refreshes vpnConfig, so it runs before any vpnConfig read below.
        StatusCode statusCode = canStartTunnel(tag);
        TunnelTuple tuple = tunnelTuples.get(tag);

        if (statusCode != StatusCode.OK) {
            MiLog.d(TAG, tag+" canStartTunnel returned status code:  " + statusCode);
            if (statusCode == StatusCode.ERR_USER_CONSENT) {
                // User consent is required. Sends a notification and will proceed in next connection attempt
                result = true;
            } else
                result = tuple == null;
            return result;
        }

        // A stop requested after the status check ends the attempt without asking the caller to
        // retry.
        if (isShutdownTunnel()) {
            // service stop is called explicitly.
            result = true;
            return result;
        }
        if(tuple == null) {
            MiLog.w(TAG, "Cannot find tag "+tag);
            result = true;
            return result;
        }

        try {
            MiLog.i(TAG, "----- " + tag + " Tunnel starting -----");
            // Tags are compared by identity, here and throughout the class, so TAG_OS_TUN must be
            // the very same object that callers pass in.
            if (tag == VpnConfiguration.TAG_OS_TUN) {
                if (tuple.channel == null) {
                    // The OS tun channel comes from the factory as type "tun" and is in blocking
                    // mode only below API level M.
                    SocketTunnelInterface chan = TunnelSocketFactory.getChannel("tun", tag);
                    chan.connect(this, vpnConfig);
                    chan.configureBlocking(Build.VERSION.SDK_INT < Build.VERSION_CODES.M);

                    tuple.channel = chan;
                }
                sendMessageToActivity(tag, R.string.srv_msg_started, "", "",
                        Constants.MSG_STARTED);
            } else {
                sendMessageToActivity(tag, R.string.srv_msg_connecting, vpnConfig.getTaggedServer(tag), "",
                        Constants.MSG_TEXT);

                // A fresh buffer per attempt holds first the request and then the server response
                // that configureVPNService parses.
                if (tuple.channel == null) {
                    ByteBuffer buffer = ByteBuffer.allocate(BUFSZ);
                    tuple.channel = createAppTunnel(tag, buffer);

                    // A stop may have arrived during the blocking handshake, so the new channel is
                    // closed rather than kept.
                    if (isShutdownTunnel()) {
                        if (tuple.channel != null) {
                            MiLog.v(TAG, "Closing "+tag+" SSL connection because stop connection called");
                            tuple.channel.close();
                            tuple.channel = null;
                        }
                        result = true;
                        return result;
                    }

                    synchronized (handshakeBuffer) {    // share the handshake buffer with configure function to avoid initialize tun
                        // twice since we can process the handshake here simultaneously in several threads
                        if (!handshakeBuffer.equals(buffer)) {
                            configureVPNService(tag, buffer);
                        }
                    }
                }

                // Reached only after a handshake that configureVPNService accepted, or that
                // matched the placeholder.
                sendMessageToActivity(tag, R.string.srv_msg_connected, vpnConfig.getTaggedServer(tag), "",
                        Constants.MSG_CONNECTED);

                // the OS tun channel is not up yet, ask the handler to connect it
                if (getOsTunChannel() == null) {
                    // MSG_CONNECT_SOCKET runs connectTunnel(TAG_OS_TUN, true) on the handler thread.
                    Message msg = Message.obtain(null, Constants.MSG_CONNECT_SOCKET, VpnConfiguration.TAG_OS_TUN);
                    try {
                        messenger.send(msg);
                    } catch (android.os.RemoteException re) {
                        MiLog.reportException(TAG, re);
                    }
                }
            }
            // spawn thread to read from the tunnel
            if (tag == VpnConfiguration.TAG_OS_TUN) {
                if (tuple.relayThread == null || !tuple.relayThread.isAlive()) {
                    // The RelayThread reads packets from the tun channel and asks getOutSocket for
                    // each packet's destination channel.
                    tuple.relayThread = new Thread(new RelayThread(this, tuple.channel, new RelayThread.SocketProvider() {
                        public void usingLooper(Looper looper) {
                            tuple.relayLooper = looper;
                            MiLog.v(tuple.tag.toString(), "Using looper in relaythread " + looper);
                        }
                        public SocketTunnelInterface getCacheSocket() {
                            return null;  // os tun channel never cache, so just return null.
                        }
                        // Returns the channel for the tunnel that vpnConfig maps src/dst to; it
                        // returns null when no tunnel matches, the protocol is filtered out, or
                        // the matched tuple has neither a channel nor a buffer.
                        public SocketTunnelInterface getOutSocket(RelayThread.TrafficDirection dir, InetSocketAddress src, InetSocketAddress dst, int proto) {
                            SocketTunnelInterface target = null;
                            Object ttag = vpnConfig.getTargetTag(src, dst);
                            // no tunnel config matches this packet: send a UDP DNS query to the tunnel
                            // that announced this DNS server
                            if (ttag == null && proto == UtilHelper.IP_PROTO_UDP && dst.getPort() == UtilHelper.DNS_PORT) {
                                // A UDP query to the DNS port of a server announced by tunnel A
                                // goes to A; if several tunnels announced the same server, the
                                // first tag in set iteration order wins.
                                Set<Object> tags = serverDNSIpList.get(dst.getAddress().getHostAddress());
                                if (tags != null && !tags.isEmpty())
                                    ttag = tags.iterator().next();
                            }
                            if (ttag != null) {
                                if (MiLog.isVerboseEnabled() && MiLog.logTraffic != MiLog.TV_OFF) {
                                    MiLog.v(tuple.tag.toString(), dir + " IP: " + src + " -> " + dst + " proto: " + proto + " via tunnel " + ttag);
                                }
                                Collection<Integer> protoFilter = vpnConfig.getTaggedAllowedIPProtocols(ttag);
                                // An empty protocol filter means every protocol is allowed for
                                // that tunnel.
                                if (protoFilter.isEmpty() || protoFilter.contains(proto)) {
                                    // This tuple is the matched tunnel's tuple and shadows the OS
                                    // tun tuple of the enclosing method.
                                    TunnelTuple tuple = tunnelTuples.get(ttag);
                                    if (tuple != null) {
                                        target = tuple.channel;
                                        // With the channel down but a buffer present, the packet
                                        // goes into the buffer; only the first packet, seen while
                                        // the buffer is still empty, posts a connect request, so
                                        // later packets do not repeat it.
                                        if (target == null && tuple.chanbuf != null) {
                                            target = tuple.chanbuf;
                                            if (!((PipeSocketImpl) tuple.chanbuf).hasPackets()) {
                                                // first packet goes to the buffer, ask the handler to connect the real channel
                                                Message msg = Message.obtain(null, Constants.MSG_CONNECT_SOCKET, ttag);
                                                try {
                                                    messenger.send(msg);
                                                } catch (android.os.RemoteException re) {
                                                    MiLog.reportException(TAG, re);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (MiLog.isVerboseEnabled() && MiLog.logTraffic != MiLog.TV_OFF)
                                        MiLog.v(tuple.tag.toString(), "IP proto " + proto + " has been filtered out.");
                                }
                            } else {
                                MiLog.w(tuple.tag.toString(), "Get no tag for packet " + src + " -> " + dst + " proto: " + proto);
                            }
                            return target;
                        }
                        // On an IO error reading tun, the OS tun tuple is closed without a buffer,
                        // since tun packets are not stored.
                        public void closeInSocket() {
                            if (tuple.channel != null) {
                                MiLog.w(tuple.tag.toString(), "Closing android TUN channel due to IO exception");
                                closeTunnelTuple(tuple, false);
                            }
                        }
                    }, RelayThread.TrafficDirection.TUN_TO_SENTRY), tag.toString());
                    tuple.relayThread.start();
                }
            } else {
                // read from ssl socket, write to tun only
                if (tuple.relayThread == null || !tuple.relayThread.isAlive()) {
                    // App tunnel relay: reads packets from the SSL channel and writes them to the
                    // OS tun channel.
                    tuple.relayThread = new Thread(new RelayThread(this, tuple.channel, new RelayThread.SocketProvider() {
                        public void usingLooper(Looper looper) {
                            tuple.relayLooper = looper;
                            MiLog.v(tuple.tag.toString(), "Using looper in relaythread " + looper);
                        }
                        // The buffer is handed to the relay only while it holds packets, so
                        // packets stored during the outage are flushed into the new channel.
                        public SocketTunnelInterface getCacheSocket() {
                            // sending buf to socket
                            return (tuple.chanbuf != null && ((PipeSocketImpl)tuple.chanbuf).hasPackets()) ? tuple.chanbuf : null;
                        }
                        public SocketTunnelInterface getOutSocket(RelayThread.TrafficDirection dir, InetSocketAddress src, InetSocketAddress dst, int proto) {
                            if (MiLog.isVerboseEnabled() && MiLog.logTraffic != MiLog.TV_OFF) {
                                MiLog.v(tuple.tag.toString(), dir + " IP: " + src + " -> " + dst + " proto: " + proto + " via tunnel " + tuple.tag);
                            }
                            // Every packet from an app tunnel goes to the OS tun channel whatever
                            // its address; the result is null while the OS tun is down.
                            return getOsTunChannel();
                        }
                        // An IO error on the SSL channel closes only this tuple; with retry on
                        // demand a fresh buffer replaces it to store packets until reconnect.
                        public void closeInSocket() {
                            if (tuple.channel != null) {
                                MiLog.v(tuple.tag.toString(), "Closing "+tag+" SSL channel due to IO exception");
                                // close only this tunnel, buffering its packets if retry on demand is set
                                closeTunnelTuple(tuple, vpnConfig.getTaggedRetryOnDemand(tag));
                            }
                        }
                    }, RelayThread.TrafficDirection.SENTRY_TO_TUN), tag.toString());
                    tuple.relayThread.start();
                }
            }

            // Reached once the channel is open and a relay thread is running for it.
            result = true;
            perfCntr.incrementSessionsSuccess();

            MiLog.i(TAG, "---- " + tag + " Tunnel is connected ------");
        }
        catch (Exception e) {
            // The UI text prefers the exception message; an UnknownHostException without a cause
            // gets an "Unknown host" prefix.
            String s = (e.getMessage() == null) ? e.toString() : e.getMessage();
            if (e instanceof UnknownHostException && e.getCause() == null) {
                s = "Unknown host " + e.getMessage();
            }
            MiLog.e(TAG, tag+" Connection to VPN server failed: " + e);
            MiLog.reportException(TAG, e);

            sendMessageToActivity(tag, R.string.srv_msg_error, "", getString(R.string.srv_msg_error_extra, s), Constants.MSG_CONNECT_ERROR);
            // Stored on the tuple so generateRetryInfoMsg can append it to the next retry notice
            // for this tag.
            tuple.serverErrorMsg = getString(R.string.srv_msg_error_extra, s);
            // a refused handshake leaves no usable channel: the next attempt must handshake again
            if (tag != VpnConfiguration.TAG_OS_TUN && tuple.channel != null) {
                tuple.channel.close();
                tuple.channel = null;
            }

            perfCntr.incrementSessionFailures();
            result = false;
        }
        return result;
    }

    /**
     * Opens an SSL channel of type "ssl", sends the tunnel POST request and makes one read of the
     * response into reqBuffer, which the caller passes to configureVPNService.
     */
    private SocketTunnelInterface createAppTunnel(Object tag, ByteBuffer reqBuffer) throws IOException {
        SocketTunnelInterface sslChannel = TunnelSocketFactory.getChannel("ssl", tag);
        // The channel is protected through the service before connecting; a false result aborts
        // the tunnel with an IllegalStateException.
        boolean ret = sslChannel.protect(this);
        if (!ret)
            throw new IllegalStateException("Cannot set the apptunnel socket protection");
        MiLog.i(TAG, tag + " Connecting to: " + vpnConfig.getTaggedServer(tag) + ":" + vpnConfig.getTaggedPort(tag));
        sslChannel.connect(this, vpnConfig);
        MiLog.i(TAG, tag + " Connected " + sslChannel.getConnInfo());

        MiLog.d(TAG, tag + " Sending tunnel connection request");
        // create HTTP request message
        String request = "POST /ElreRo/Tunnel/v2/IP/" +
                vpnConfig.getTaggedService(tag) +
                "?EmmDevId=" + vpnConfig.getDeviceUUID() +
                "&EmmCfgId=" + vpnConfig.getConfigUUID() +
                "&EmmUsrId=" + Uri.encode(vpnConfig.getAuthName()) +
                "&AppBundleId=" + vpnConfig.getInstallVersion() +
                "&TcpIdleTmoMs=" + vpnConfig.getTaggedTcpIdleTmoMs(tag) +
                " HTTP/1.1\r\n";

        request += "Host: " + vpnConfig.getTaggedServer(tag) + ":" + vpnConfig.getTaggedPort(tag) + "\r\n";
        request += "User-Agent: " + getUserAgent() + "\r\n";
        request += "X-ElreRo-App-TunnelVersion: 2\r\n";
        request += "X-ElreRo-App-TcpIdleTimeoutMs: " + vpnConfig.getTaggedTcpIdleTmoMs(tag).toString() + "\r\n";
        // The encoding sent is supportedIpVpnPktEncodingVersion, which is also checked on the
        // response.
        request += "X-ElreRo-App-IpPkt-Encoding: " + supportedIpVpnPktEncodingVersion + "\r\n";
        request += "X-ElreRo-App-MTU: " + vpnConfig.getMTU().toString() + "\r\n";
        request += "Content-Length: 0\r\n";
        request += "\r\n";
        // After put and flip the buffer holds exactly the request from position 0, and the loop
        // below writes until nothing remains.
        reqBuffer.put(request.getBytes());
        reqBuffer.flip();

        if (MiLog.isDebugEnabled()) {
            MiLog.d(TAG, tag + " HTTP request:\n" + HexDump.dumpHexString(reqBuffer.array(), 0, reqBuffer.limit(), true));
        } else {
            MiLog.d(TAG, tag + " HTTP request: \n" + request);
        }
        while (reqBuffer.hasRemaining()) {
            sslChannel.write(reqBuffer);
        }

        // read server HTTP response
        reqBuffer.clear();

        int responseLen = sslChannel.read(reqBuffer);
        reqBuffer.flip();

        MiLog.d(TAG, tag + " HTTP response msg len " + responseLen);

        return sslChannel;

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureVPNService(Object tag, ByteBuffer buf) throws Exception {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(buf.array(), 0, buf.limit());
        BufferedReader bfReader = new BufferedReader(new InputStreamReader(inputStream));
        Boolean hasChanged = (tag == VpnConfiguration.TAG_OS_TUN);

        if(MiLog.isVerboseEnabled()) {
            MiLog.v(TAG, tag + " HTTP response:\n" + HexDump.dumpHexString(buf.array(), 0, buf.limit(), false));
        } else if(MiLog.isDebugEnabled()) {
            String rsp = new String(buf.array(), 0, buf.limit());
            MiLog.d(TAG, tag + " HTTP response:\n" + rsp);
        }

        try {
            String statusLine = bfReader.readLine();
            MiLog.d(TAG, "HTTP response status line: " + statusLine);
            // For example "HTTP/1.1 200 OK" splits into three parts and gives code 200, while a
            // line with only two space-separated parts is rejected.
            String[] httpStatusLine = statusLine.split(" ");
            if (httpStatusLine == null || httpStatusLine.length < 3) {
                throw new IllegalStateException("Incorrect HTTP response");
            }
            int statusCode = Integer.parseInt(httpStatusLine[1]);
            // 403, then 401 and 503, then anything outside 200-299 each throw with their own text,
            // which startVPN shows to the user.
            if (statusCode == 403) {
                throw new IllegalStateException("Tunnel is blocked by EMM");
            } else if (statusCode == 401 || statusCode == 503) {
                throw new IllegalStateException("Sentry responded with code " + statusCode + ". Possible reason is misconfigured Sentry, missing <IP_ANY> service.");
            } else if (statusCode > 299 || statusCode < 200) {
                throw new IllegalStateException("Handshake with VPN server failed with code " + httpStatusLine[1]);
            }
            // Headers are read until the buffer runs out; a blank line returns an empty string
            // that matches no header, so it does not end the loop.
            while (true) {
                String temp = bfReader.readLine(); //Response
                if (temp == null) {
                    break;
                }
                MiLog.d(TAG, "Response Header: " + temp);
                if (temp.startsWith("X-ElreRo-App-IP")) {
                    // The value is taken as the text between the first and second ": " separators
                    // of the line.
                    String[] splitString = temp.split(": ");
                    if(splitString != null && splitString.length > 1) {
                        String devIp = splitString[1];
                        // find the IP currently held by this tag, then replace it with the new one.
                        String oldDevIp = null;
                        for (Map.Entry<String, Set<Object>> e : deviceTunIPList.entrySet()) {
                            String t = e.getKey();
                            Set<Object> u = e.getValue();
                            if (u.contains(tag)) {
                                oldDevIp = t;
                            }
                        }

                        // Example: tag A held IP1 and the response says IP2; hasChanged is set
                        // only if no other tunnel already holds IP2, then IP1 loses A (its key
                        // drops if A was its last tag) and IP2 gains A.
                        if (!UtilHelper.areEqual(oldDevIp, devIp)) {
                            if(!deviceTunIPList.containsKey(devIp))
                                hasChanged = true;
                            if(oldDevIp != null)
                                deviceTunIPList.remove(oldDevIp, tag);
                            if(devIp != null)
                                deviceTunIPList.add(devIp, tag);
                        }
                    }
                } else if (temp.startsWith("X-ElreRo-App-DnsServer")) {
                    String[] splitString = temp.split(": ");
                    if(splitString != null && splitString.length > 1) {
                        String dnsIps = splitString[1];
                        // Values are split on ";" into sorted sets, so the order in which the
                        // server lists them does not affect the comparison.
                        String[] dnsIpList = dnsIps.split(";");
                        Set<String> newDnsIps = new TreeSet<String>();
                        Set<String> oldDnsIps = new TreeSet<String>();
                        for (String dnsIp : dnsIpList) {
                            newDnsIps.add(dnsIp);
                        }
                        // find the DNS IPs currently held by this tag, then replace them with the new ones.
                        for (Map.Entry<String, Set<Object>> e : serverDNSIpList.entrySet()) {
                            String t = e.getKey();
                            Set<Object> u = e.getValue();
                            if (u.contains(tag)) {
                                oldDnsIps.add(t);
                            }
                        }
                        // A rebuild is needed only when some new DNS IP is not yet announced by
                        // any tunnel; dropping IPs alone leaves hasChanged as it was.
                        if (!oldDnsIps.equals(newDnsIps)) {
                            if(!serverDNSIpList.keySet().containsAll(newDnsIps))
                                hasChanged = true;
                            for(String ip : oldDnsIps)
                                serverDNSIpList.remove(ip, tag);
                            for(String ip : newDnsIps)
                                serverDNSIpList.add(ip, tag);
                        }
                    }
                } else if (temp.startsWith("X-ElreRo-App-DnsResolvableDomains")) {
                    String[] splitString = temp.split(": ");
                    if(splitString != null && splitString.length > 1) {
                        String domains = splitString[1];
                        String[] domainsList = domains.split(";");
                        // Domains differing only in letter case count as the same entry, both in
                        // the comparison and in the shared map.
                        Set<String> newDomains = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                        Set<String> oldDomains = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                        for (String domain : domainsList) {
                            newDomains.add(domain);
                        }
                        // find the domains currently held by this tag, then replace them with the new ones.
                        for (Map.Entry<String, Set<Object>> e : searchDomainList.entrySet()) {
                            String t = e.getKey();
                            Set<Object> u = e.getValue();
                            if (u.contains(tag)) {
                                oldDomains.add(t);
                            }
                        }
                        if (!oldDomains.equals(newDomains)) {
                            if(!searchDomainList.keySet().containsAll(newDomains))
                                hasChanged = true;
                            for (String dm : oldDomains)
                                searchDomainList.remove(dm, tag);
                            for (String dm : newDomains)
                                searchDomainList.add(dm, tag);
                        }
                    }
                } else if (temp.startsWith("X-ElreRo-App-RspErrorCode")) {
                    // Any error-code header aborts the handshake, whatever its value.
                    throw new IllegalStateException("VPN Server error message: " + temp);
                } else if (temp.startsWith("X-ElreRo-App-IpPkt-Encoding") ||
                           temp.startsWith("X-ElreRo-IpVpn-Pkt-Encoding")) {  // keeping this for backward compatibility
                    // A version higher than supported fails, equal or lower passes, and a header
                    // without a value fails; a non-numeric value throws NumberFormatException.
                    int ipVpnEncodingVersion = 0;
                    String[] splitString = temp.split(": ");
                    if(splitString != null && splitString.length > 1) {
                        ipVpnEncodingVersion = Integer.parseInt(splitString[1].trim());
                    }
                    else
                        throw new IllegalStateException("VPN Server version mismatch. X-ElreRo-App-IpPkt-Encoding is empty ");
                    if (ipVpnEncodingVersion > supportedIpVpnPktEncodingVersion) {
                        throw new IllegalStateException("VPN Server version mismatch. X-ElreRo-App-IpPkt-Encoding: " +
                                ipVpnEncodingVersion +
                                " not supported -  " +
                                supportedIpVpnPktEncodingVersion);
                    }
                }
            }
        }
        catch (IOException e) {
            // Reader failures are rethrown as IllegalStateException, which the callers treat as a
            // failed handshake.
            MiLog.e(TAG, e.getMessage() + e);
            throw new IllegalStateException(e.getMessage());
        }

        if(!hasChanged) {
            MiLog.i(TAG, tag+" response doesn't cause difference for tun interface preparing.");
        } else {
            // The old interface is closed first, and with it the OS tun tuple, whose channel and
            // relay use that descriptor; a new connect attempt later opens a channel on the new
            // interface.
            ParcelFileDescriptor pfd = mInterface.getAndSet(null);
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    MiLog.e(TAG, "Could not close old interface");
                }
                closeTunnelTuple(tunnelTuples.get(VpnConfiguration.TAG_OS_TUN), false);
            }

            Builder builder = null;
            try {
                builder = new Builder();
                // Address choice: the configured tun IP with SUBNET_PREFIX; otherwise every
                // announced device IP with HOST_PREFIX; otherwise DEFAULT_TUNIP with
                // SUBNET_PREFIX.
                builder.setMtu(vpnConfig.getMTU());

                if (!StringUtils.isEmpty(vpnConfig.getTunIP())) {
                    MiLog.v(TAG, "Adding tun interface with IP: " + vpnConfig.getTunIP());
                    builder.addAddress(vpnConfig.getTunIP(), SUBNET_PREFIX);
                } else if (deviceTunIPList.size() > 0) {
                    for (String devIp : deviceTunIPList.keySet()) {
                        MiLog.v(TAG, "Adding tun interface with IP: " + devIp);
                        builder.addAddress(devIp, HOST_PREFIX);
                    }
                } else {
                    MiLog.v(TAG, "Adding tun interface with default IP: " + VpnConfiguration.DEFAULT_TUNIP);
                    builder.addAddress(VpnConfiguration.DEFAULT_TUNIP, SUBNET_PREFIX);
                }
                // Configured routes are split routes; without them the default route sends all
                // traffic into the tun.
                if (vpnConfig.getAddedRoutesList() != null && vpnConfig.getAddedRoutesList().size() > 0) {
                    for (VpnConfiguration.VpnRoute route : vpnConfig.getAddedRoutesList()) {
                        builder.addRoute(route.destination, route.prefixLength);
                        MiLog.d(TAG, "Adding Route: " + (route.destination != null ? route.destination.getHostAddress() : "null") +
                                "/" + route.prefixLength);
                    }
                    // without configured DNS resolvers, route the DNS servers announced by the servers
                    // through the tunnel as well.
                    if (serverDNSIpList.size() > 0 &&
                            (vpnConfig.getDNSResolverIPList() == null || vpnConfig.getDNSResolverIPList().size() == 0)) {
                        for (String dns : serverDNSIpList.keySet()) {
                            MiLog.d(TAG, "Adding Routes for DNS server: " + dns);
                            builder.addRoute(dns, HOST_PREFIX);
                        }
                    }

                } else {
                    MiLog.d(TAG, "Adding Default Route: " + ALL_NET);
                    builder.addRoute(ALL_NET, 0);
                }

                // Configured resolvers take precedence over announced DNS servers; mapDNSServers
                // pairs them by position with the device DNS list.
                dnsMap.clear();
                if (vpnConfig.getDNSResolverIPList() != null && vpnConfig.getDNSResolverIPList().size() > 0) {
                    int currentIndex = 0;
                    for (InetAddress dns : vpnConfig.getDNSResolverIPList()) {
                        mapDNSServers(currentIndex++, dns);
                        if (dns != null) {
                            MiLog.d(TAG, "Adding DNS server : " + dns.getHostAddress());
                            builder.addDnsServer(dns);
                        }
                    }
                } else if (serverDNSIpList.size() > 0) {
                    int currentIndex = 0;
                    InetAddress ia;
                    for (String dns : serverDNSIpList.keySet()) {
                        // The key is an IP literal taken from the handshake header.
                        ia = Inet4Address.getByName(dns);
                        mapDNSServers(currentIndex++, ia);
                        if (dns != null) {
                            MiLog.d(TAG, "Adding DNS server " + dns);
                            builder.addDnsServer(dns);
                        }
                    }
                } else {
                    MiLog.d(TAG, "No DNS Servers were added to Tunnel");
                }
                // If configured addSearchDomain to Builder.
                if (vpnConfig.getSearchDomainList() != null) {
                    for (String domain : vpnConfig.getSearchDomainList()) {
                        MiLog.d(TAG, "Adding search domains: " + domain);
                        builder.addSearchDomain(domain);
                    }
                } else if (searchDomainList.size() > 0) {
                    for (String domain : searchDomainList.keySet()) {
                        MiLog.d(TAG, "Adding SearchDomains " + domain);
                        builder.addSearchDomain(domain);
                    }
                } else {
                    MiLog.d(TAG, "No Search Domains are configured");
                }
                // Packages that are not installed are logged and skipped;
                // AppConfigurationsReceiver rebuilds the interface when such a package is
                // installed later.
                if (vpnConfig.getAllowedAppList() != null && vpnConfig.getAllowedAppList().size() > 0) {
                    for (String app : vpnConfig.getAllowedAppList()) {
                        MiLog.d(TAG, "Adding to AllowedAppList: " + app);
                        try {
                            builder.addAllowedApplication(app);
                        } catch (PackageManager.NameNotFoundException e) {
                            MiLog.i(TAG, "Could not add app " + app + " to whitelist: " + e.getMessage());
                        }
                    }
                }
                if (vpnConfig.getDisallowedAppList() != null && vpnConfig.getDisallowedAppList().size() > 0) {
                    for (String app : vpnConfig.getDisallowedAppList()) {
                        MiLog.d(TAG, "Adding to DisallowedAppList: " + app);
                        try {
                            builder.addDisallowedApplication(app);
                        } catch (PackageManager.NameNotFoundException e) {
                            MiLog.i(TAG, "Could not add app " + app + " to blacklist: " + e.getMessage());
                        }
                    }
                }

                // allowBypass lets apps choose to use the underlying network instead of the VPN.
                if (vpnConfig.getAllowBypass()) {
                    MiLog.d(TAG, "AllowBypass is set");
                    builder.allowBypass();
                }

                // The profile name shown for the session, falling back to the app name.
                String session;
                if (((GlobalState) getApplication()).getProfName() != null)
                    session = ((GlobalState) getApplication()).getProfName();
                else
                    session = getString(R.string.app_name);
                // The tun descriptor is non-blocking; establish returns null when the app is not
                // prepared as a VPN, which is turned into an exception below.
                mInterface.set(builder.setSession(session)
                        .setConfigureIntent(mConfigureIntent)
                        .setBlocking(false)
                        .establish());
                if(mInterface.get() == null) {
                    throw new IllegalStateException("tun interface is not created");
                } else {
                    MiLog.d(TAG, tag+ " created new tun interface: " + (StringUtils.isEmpty(vpnConfig.getTunIP()) ? Arrays.deepToString(deviceTunIPList.keySet().toArray()) : vpnConfig.getTunIP()));
                }
            } catch (SecurityException e) {
                String tmp = "Security Exception " + (e.getMessage() != null ? e.getMessage() : "");
                MiLog.e(TAG, tmp);
                throw e;
            } catch (IllegalArgumentException e) {
                String tmp = "IllegalArgumentException " + (e.getMessage() == null ? "" : e.getMessage());
                MiLog.e(TAG, tmp);
                throw e;
            } catch (IllegalStateException e) {
                String tmp = "IllegalStateException " + (e.getMessage() == null ? ""  : e.getMessage());
                MiLog.e(TAG, tmp);
                throw e;
            } catch (Exception e) {
                String tmp = "Generic exception: " + (e.getMessage() != null ? e.getMessage() : "");
                MiLog.e(TAG, tmp);
                throw e;
            }
        }
    }  // configureVPNService

    /**
     * Example: with device DNS [D0, D1], index 1 maps to D1 and index 2 falls back to D0; with an
     * empty device list the tun DNS maps to null.
     */
    private void mapDNSServers(int currentIndex, InetAddress dns) {
        InetAddress ia = null;
        if (currentIndex < deviceDNSList.size()) {
            ia = deviceDNSList.get(currentIndex);
        } else if (deviceDNSList.size() > 0)  {
            MiLog.d(TAG, "DNS mapping : not enough device DNS IPs, using first one.");
            ia = deviceDNSList.get(0);
        } else {
            MiLog.d(TAG, "DNS mapping : no device DNS IPs, set to null");
        }
        dnsMap.put(dns, ia);
        MiLog.d(TAG, "DNS mapping " + (dns != null ? dns.getHostAddress() : "null") + " -> " + (ia != null ? ia.getHostAddress() : "null"));
    }

    /**
     * Returns the device DNS server paired with a tun DNS server, or null for an unmapped server.
     */
    public InetAddress matchDNS(InetAddress vpnDNS) {
        return dnsMap == null ? null : dnsMap.get(vpnDNS);
    }

    /**
     * Full stop: sets shutdown, closes everything, stops the service and tells the UI.
     */
    private void stopTunnel() {
        stopTunnel("Disconnected From VPN server", true, true);
    }
    /**
     * Does nothing when shutdown is already set; otherwise it sends the stopped message first and
     * closes on a new thread, so handler and receiver threads are not blocked.
     */
    public void stopTunnel(String msg, final boolean stopBackgroundService, final boolean sendMessage) {
        if (isShutdownTunnel()) {
            MiLog.v(TAG, "Tunnel is already closed");
        } else {
            MiLog.d(TAG, "----Tunnel is stopped : '" + msg + "' stop service='" + stopBackgroundService + "' ----");
            if (sendMessage) {
                sendMessageToActivity(VpnConfiguration.TAG_OS_TUN,
                                      R.string.srv_msg_stopped,
                                      "",
                                      msg,
                                      Constants.MSG_STOPPED);
            }
            new Thread("close tunnel thread") {
                public void run() { stopTunnelBase(stopBackgroundService, sendMessage); }
            }.start();
        }
    }
    /**
     * With stopBackgroundService true it sets shutdown, closes the interface and all tuples,
     * clears the shared maps and stops the service; the connect loop calls it with both flags
     * false, which closes nothing unless shutdown is already set.
     */
    private void stopTunnelBase(boolean stopBackgroundService, boolean sendMessageToApp){
        try {
            MiLog.v(TAG, "stopTunnelBase : " + stopBackgroundService + ", "+ sendMessageToApp);
            MiLog.i(TAG, "----- Tunnel stopping -----");
            perfCntr.logSession("stopTunnel");

            if (stopBackgroundService) {
                setShutdownTunnel(true);
            }
            if (isShutdownTunnel()) {
                ParcelFileDescriptor pfd = mInterface.getAndSet(null);
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        MiLog.w(TAG, "Error in closing tun interface: " + e);
                        MiLog.reportException(TAG, e);
                    }
                    MiLog.d(TAG, "Closed the tunnel interface due to shutdown");
                }
            }
            if (isShutdownTunnel()) {
                // The map is locked while its values are iterated and each tuple is closed without
                // a buffer.
                synchronized (tunnelTuples) {
                    for (TunnelTuple tuple : tunnelTuples.values()) {
                        closeTunnelTuple(tuple, false);

                        if (tuple.tag == VpnConfiguration.TAG_OS_TUN)
                            MiLog.v(TAG, "Closed android TUN channel due to shutdown");
                        else
                            MiLog.v(TAG, "Closed " + tuple.tag + " SSL channel due to shutdown");
                    }
                }
            }
        } finally {
            // Clean-up and stopSelf sit in finally so they run even when closing threw.
            if (stopBackgroundService) {
                MiLog.d(TAG, "Tunnel background service is stopped");
                serverDNSIpList.clear();
                searchDomainList.clear();
                deviceTunIPList.clear();
                activeNetwork = null;
                cleanZombieRelayThreads();
                stopSelf();
            }
            // then reset the messages
            if (sendMessageToApp && lastState.messageType != Constants.MSG_USER_CONSENT)
                sendMessageToActivity(VpnConfiguration.TAG_OS_TUN,
                        R.string.srv_msg_stopped,
                        "",
                        "",
                        Constants.MSG_STOPPED);
        }
    }

    @Override
    public  boolean onUnbind(Intent intent){
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets the VpnService binder; any other
        // client, such as the app's activity, gets the messenger binder.
        IBinder ret = null;
        if(intent != null && intent.getAction() != null && intent.getAction().equals(VpnService.SERVICE_INTERFACE)){
            MiLog.d(TAG, "Binding to VpnService Interface");
            ret = super.onBind(intent);
        } else {
            ret = messenger.getBinder();
        }

        return ret;
    }

    // Messenger handler for incoming message from client
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Stores the reply-to messenger and replays the stored states so a reconnecting
                // activity sees the current status.
                case Constants.MSG_CONNECT:
                    MiLog.d(TAG, "MSG_CONNECT");
                    if (msg.replyTo != null)
                        activityMessenger = msg.replyTo;
                    sendLastMessageToActivity();
                    break;
                case Constants.MSG_UNBIND:
                    MiLog.d(TAG, "MSG_UNBIND");
                    activityMessenger = null;
                    break;
                case Constants.MSG_DISCONNECT:
                    MiLog.d(TAG, "MSG_DISCONNECT");
                    // The alarm is cancelled so AutoStartReceiver does not bring the tunnel back
                    // after a user disconnect.
                    if(isAlarmRunning()) {
                        cancelAlarm();
                    }    
                    stopTunnel();
                    break;
                case Constants.MSG_BIND:
                    MiLog.d(TAG, "MSG_BIND");
                    if (msg.replyTo != null)
                        activityMessenger = msg.replyTo;
                    break;
                case Constants.MSG_CONNECT_SOCKET:
                    MiLog.v(TAG, "MSG_CONNECT_SOCKET");
                    // msg.obj carries the tunnel tag to connect now.
                    connectTunnel(msg.obj, true);
                    break;
                case Constants.MSG_GET_CONFIG:
                    MiLog.v(TAG, "MSG_GET_CONFIG");
                    sendConfigToActivity();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void sendLastMessageToActivity() {
        // The keys are copied first so sending does not iterate the live synchronized map.
        Set<Object> tags = new HashSet<>(tunnelTuples.keySet());
        for (Object tag : tags) {
            sendLastMessageToActivity(tag);
        }
        // then send generic message to display at activity
        sendLastMessageToActivity(null);
    }
    /**
     * Replays a tag's state, or started/stopped derived from the OS tun channel when no state is
     * stored, then its text line if one is set.
     */
    private void sendLastMessageToActivity(Object tag) {
     // send the lastMessage to the activity when it connects.
        MiLog.d(TAG, tag + " send latest state to Tunnel App");
        TunnelTuple tuple = tunnelTuples.get(tag);
        ActivityMessage lastState = (tuple == null) ? this.lastState : tuple.lastState;

        if (lastState.messageResourceId != -1) {
            sendMessageToActivity(tag, lastState.messageResourceId, lastState.messageParams, lastState.additionalInfo, lastState.messageType);
        } else {
            if (getOsTunChannel() != null && vpnConfig != null && !vpnConfig.isEmpty()) {
                sendMessageToActivity(VpnConfiguration.TAG_OS_TUN, R.string.srv_msg_started, "", "", Constants.MSG_STARTED);
            } else {
                sendMessageToActivity(VpnConfiguration.TAG_OS_TUN, R.string.srv_msg_stopped, "", "", Constants.MSG_STOPPED);
            }
        }
        ActivityMessage lastText = (tuple == null) ? this.lastText : tuple.lastText;
        if (lastText.messageResourceId != -1) {
            sendMessageToActivity(tag, lastText.messageResourceId, lastText.messageParams, lastText.additionalInfo, lastText.messageType);
        }
    }
    private void sendMessageToActivity(int messageResourceId, Object messageParams, String extraInfo, int type) {
        sendMessageToActivity(null, messageResourceId, messageParams, extraInfo, type);
    }
    /**
     * Updates the stored state or text slot, mirrors the type to the KNOX profile state, then
     * sends over the Messenger or raises a notification; messageParams must not be null since
     * toString is called on it.
     */
    private void sendMessageToActivity(Object tag, int messageResourceId, Object messageParams, String extraInfo, int type) {
        if (MiLog.isVerboseEnabled()) {
            MiLog.v(TAG, tag + " UI: send msg to app " + "(" + type + ") " + String.format(getString(messageResourceId), extraInfo));
        }
        TunnelTuple tuple = tunnelTuples.get(tag);
        // MSG_TEXT (connecting) only updates the text line and keeps the last connection state. All
        // other types replace the state and clear the text.
        if (type == Constants.MSG_TEXT) {
            // for the connecting message, we don't want to overwrite the current connection status,
            // but only saving the latest connection text message.
            ActivityMessage lastText = (tuple == null) ? this.lastText : tuple.lastText;
            lastText.messageResourceId = messageResourceId;
            lastText.messageParams = messageParams;
            lastText.additionalInfo = extraInfo;
            lastText.messageType = type;
        } else {
            ActivityMessage lastText = (tuple == null) ? this.lastText : tuple.lastText;
            ActivityMessage lastState = (tuple == null) ? this.lastState : tuple.lastState;
            lastText.reset();
            lastState.messageResourceId = messageResourceId;
            lastState.messageParams = messageParams;
            lastState.additionalInfo = extraInfo;
            lastState.messageType = type;
        }

        // Only disconnect/stopped, connected and connect error change the profile state; other
        // types leave it unchanged.
        if(ConfigurationParserKNOX.configService != null) {
            switch(type) {
                case Constants.MSG_DISCONNECT:
                case Constants.MSG_STOPPED:
                      ConfigurationParserKNOX.configService.setCurrentState(VpnProfile.CONNSTATE.IDLE, "");
                      break;
                case Constants.MSG_CONNECTED:
                      ConfigurationParserKNOX.configService.setCurrentState(VpnProfile.CONNSTATE.CONNECTED, "");
                      break;
                case Constants.MSG_CONNECT_ERROR:
                      ConfigurationParserKNOX.configService.setCurrentState(VpnProfile.CONNSTATE.FAILED, extraInfo);
                      break;
                default:
                      break;
            }
        }
        if (activityMessenger != null) {
            Message msg = Message.obtain(null, type);
            Bundle bundle = new Bundle();
            bundle.putInt("messageResourceId", messageResourceId);
            bundle.putString("messageParams", messageParams.toString());
            bundle.putString("extraInfo", extraInfo);
            msg.setData(bundle);
            msg.obj = tag;
            try {
                activityMessenger.send(msg);
            } catch (RemoteException e) {
                MiLog.d(TAG, "Cannot send message to tunnel app : " + (e.getMessage() != null ? e.getMessage() : ""));
            }
        } else {
            // With no activity bound, the status is shown as a notification instead. Only
            // MSG_DISCONNECT, MSG_CONNECTED, MSG_USER_CONSENT and MSG_RETRYING produce one.
            generateNotification(type);
        }
    }
    /**
     * Sends a parcel of GlobalState's configuration, not the vpnConfig snapshot; nothing is sent
     * while no activity is bound.
     */
    private void sendConfigToActivity() {
        if (activityMessenger != null) {
            Message msg = Message.obtain(null, Constants.MSG_GET_CONFIG);
            Bundle  bundle = new Bundle();
            GlobalState gs = (GlobalState)getApplication();
            VpnConfigParcel vpnConfigParcel = new VpnConfigParcel();
            vpnConfigParcel.setConfig(gs.getVpnConfig());
            bundle.putParcelable("config", vpnConfigParcel);
            msg.setData(bundle);

            try {
                activityMessenger.send(msg);
            } catch (RemoteException e) {
                MiLog.i(TAG, "Cannot send config to Tunnel App: " + e.getMessage());
            }
        }
    }

    /**
     * The consent notification uses the UI_NOTIFICATION_ALL level whatever the configuration says;
     * the other three use the configured level.
     */
    private void generateNotification(int type) {
        GlobalState gs = (GlobalState)getApplication();

        if (type == Constants.MSG_USER_CONSENT) {
            MINotification.notify(VpnConfiguration.UI_NOTIFICATION_ALL, MINotification.NTSTATES.NT_USER_CONSENT,
                    gs.getApplicationContext(), "", gs.getVpnConfig().getUIToast());
        } else if (type == Constants.MSG_CONNECTED) {
            MINotification.notify(gs.getVpnConfig().getUINotificationLevel(), MINotification.NTSTATES.NT_CONNECTED,
                    gs.getApplicationContext(), "", gs.getVpnConfig().getUIToast());
        } else if (type == Constants.MSG_RETRYING) {
            MINotification.notify(gs.getVpnConfig().getUINotificationLevel(), MINotification.NTSTATES.NT_RETRYING,
                    gs.getApplicationContext(), "", gs.getVpnConfig().getUIToast());
        } else if (type == Constants.MSG_DISCONNECT) {
            MINotification.notify(gs.getVpnConfig().getUINotificationLevel(), MINotification.NTSTATES.NT_DISCONNECTED,
                    gs.getApplicationContext(), "", gs.getVpnConfig().getUIToast());
        }
    }

    public boolean isShutdownTunnel() {
        return shutdownTunnel;
    }

    /**
     * Read without locking by connect loops and relay callbacks, which the volatile field allows.
     */
    private void setShutdownTunnel(boolean shutdownTunnel) {
        MiLog.v(TAG, "   set shutdownTunnel=" + shutdownTunnel);
        this.shutdownTunnel = shutdownTunnel;
    }

    private String  getMIPackageName() {
        String packageName = null;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            MiLog.e(TAG, "Cannot find package name ");
        }
        return packageName;
    }

    public static ConfigValidationResult getConfigurationResult() {
        return configValidationResult;
    }

    /**
     * Setting null makes the next start or canStartTunnel call process the configuration again.
     */
    public static void setConfigValidationResult(ConfigValidationResult configValidationResultObj) {
        configValidationResult = configValidationResultObj;
    }

    /**
     * Finds or creates the tuple for the tag and starts its single connect thread; connectNow
     * skips the first retry wait or interrupts a thread that is already waiting.
     */
    public void connectTunnel(final Object tag, final boolean connectNow) {
        if (MiLog.isDebugEnabled()) { // in debug mode, give some pulse of the device's battery level.
            float battery = UtilHelper.getBatteryLevelPercent(this);
            if (battery > 0)
                MiLog.d(TAG, "battery = " + battery + " %");
        }

        // && binds tighter than ||, so the tagged-configuration lookup applies only to tags other
        // than TAG_OS_TUN.
        if (vpnConfig == null || vpnConfig.isEmpty() || tag != VpnConfiguration.TAG_OS_TUN && vpnConfig.getTaggedConfiguration(tag) == null)
            return;

        if (vpnConfig != null && vpnConfig.isDeleted()) {
            MiLog.i(TAG, "Config is deleted, ensuring Tunnel is stopped");
            sendMessageToActivity(VpnConfiguration.TAG_OS_TUN, R.string.srv_msg_stopped, "", "Configuration not received from EMM client", Constants.MSG_STOPPED);
            // Both flags false-true keep the service running and only tell the UI; the
            // configuration is then reset.
            stopTunnelBase(false, true);
            vpnConfig.reset();
            return;
        }

        TunnelTuple findTuple;

        // find or create the tuple for this tag under the map lock
        synchronized (tunnelTuples) {
            findTuple = tunnelTuples.get(tag);
            if (findTuple == null) {
                findTuple = new TunnelTuple(tag);
                findTuple.chanbuf = null;
                tunnelTuples.put(tag, findTuple);
            }
        }

        // A delayed connect (connectNow false) waits while the on-demand buffer has no outgoing
        // packets. The first buffered packet triggers a connect through MSG_CONNECT_SOCKET.
        if (!connectNow && (findTuple.chanbuf != null && !((PipeSocketImpl) (findTuple.chanbuf)).hasPackets())) {
            // there is a saving socket, but no packets yet saving to it.
            MiLog.i(TAG, tag+" - there is no outgoing packets yet, waiting to connect." );
            sendMessageToActivity(tag, R.string.srv_msg_waiting, vpnConfig.getTaggedServer(tag), "", Constants.MSG_RETRYING);
            return;
        }
        final TunnelTuple tuple = findTuple;

        // One connect thread per tuple; a connect-now request interrupts its sleep instead of
        // starting another thread.
        if (tuple.reconThread != null) {
            MiLog.d(TAG, tag+" connect thread is already running, param=" + connectNow);
            if (connectNow) {
                // we might be waiting for the retry interval, but we want to reconnect now
                tuple.reconThread.interrupt();
            }
            return;  // don't start another thread
        }

        tuple.reconThread = new Thread(tag + " con-thread") {
            private long lastReconnectAttemptTime = 0;

            public void run() {
                // Marks the tunnel as restarting until an attempt succeeds or the loop ends.
                tuple.restarting = true;
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                MiLog.d(TAG, tag + " starting new connect thread " + android.os.Process.myTid());

                boolean localRestartNow = connectNow;
                long numberOfRetryWithoutSuccess = 0;

                // make sure OS_TUN still has the tun interface configured
                if (tag == VpnConfiguration.TAG_OS_TUN && mInterface.get() == null && handshakeBuffer != null) {
                    try {
                        synchronized (handshakeBuffer) {    // share the handshake buffer with configure function to avoid initialize tun
                            // twice since we can process the handshake here simultaneously in several threads
                            configureVPNService(VpnConfiguration.TAG_OS_TUN, handshakeBuffer);
                        }
                    } catch (Exception e) {
                        MiLog.reportException(TAG, e);
                    }
                }

                while (!isShutdownTunnel()) {
                    stopTunnelBase(false, false); // never stop the service here
                    long currentInterval;
                    long retryInterval;
                    // Example: quick interval 5 s, quick max 3, slow 30 s: attempts 1 to 3 wait
                    // 5000 ms and later ones 30000 ms; a slow interval not above the quick one
                    // gives 60000 ms, and a quick interval of 0 or less gives 1000 ms.
                    if (!localRestartNow) {
                        numberOfRetryWithoutSuccess++;
                        currentInterval = System.currentTimeMillis() - lastReconnectAttemptTime;
                        retryInterval = vpnConfig.getQuickRetryIntervalSec() * 1000;
                        retryInterval = retryInterval <= 0 ? 1000 : retryInterval;
                        if (numberOfRetryWithoutSuccess > vpnConfig.getQuickRetryMaxAttempts()) {
                            long retryIntervalSlow = vpnConfig.getSlowRetryIntervalSec() * 1000;
                            retryInterval = (retryIntervalSlow <= retryInterval) ? 1000*60 : retryIntervalSlow;
                        }
                        // The first wait-type iteration always sleeps because
                        // lastReconnectAttemptTime is 0; later ones sleep only if less than the
                        // interval has passed since the last attempt.
                        if ((lastReconnectAttemptTime == 0) || (currentInterval < retryInterval)) {
                            // Wait the number of seconds stipulated in our configuration
                            try {
                                String nextRetryTime = simpleDateFormat.format(new Date(System.currentTimeMillis() + retryInterval));
                                // Retry notices are shown only for app tunnels, not while consent
                                // is pending, and not while an empty buffer is waiting for its
                                // first packet.
                                if (lastState.messageType != Constants.MSG_USER_CONSENT &&
                                        tag != VpnConfiguration.TAG_OS_TUN   // avoid display for generic tunnel.
                                && (tuple.chanbuf == null || ((PipeSocketImpl)tuple.chanbuf).hasPackets())) {
                                    sendMessageToActivity(tag,
                                            R.string.next_retry_time_info_msg,
                                            nextRetryTime, generateRetryInfoMsg(tag, nextRetryTime), Constants.MSG_RETRYING);
                                }
                            } catch (Exception i) {
                                MiLog.d(TAG, tag+" Tunnel reconnect error: " + i.getMessage());
                            }

                            try {
                                MiLog.d(TAG, tag+" Tunnel reconnect waiting for '" + retryInterval + "' msec.");
                                // An interrupt from connectTunnel(tag, true) or closeTunnelTuple
                                // ends this sleep early, so the next attempt runs at once. The
                                // interrupt is caught, so the interrupted flag is cleared.
                                Thread.sleep(retryInterval);
                            } catch (InterruptedException e) {
                                MiLog.d(TAG, "Tunnel reconnect wait interrupted");
                            }
                        }
                    } else {
                        MiLog.d(TAG, tag + " reconnect now");
                    }
                    if (isInterrupted()) {
                        // handleNetworkChange interrupted us. Reconnect now
                    }

                    MiLog.d(TAG, tag + " Tunnel connecting. Attempt #" + numberOfRetryWithoutSuccess);

                    // Recorded before the shutdown check so the next iteration measures its
                    // interval from this attempt.
                    lastReconnectAttemptTime = System.currentTimeMillis();

                    if (isShutdownTunnel()) {
                        MiLog.d(TAG, "Service shutting down");
                        break;
                    }
                    // connect unless past the quick retries the buffer socket has still no outgoing packets
                    if (localRestartNow || tuple.chanbuf == null ||
                            numberOfRetryWithoutSuccess <= vpnConfig.getQuickRetryMaxAttempts() ||
                            ((PipeSocketImpl)tuple.chanbuf).hasPackets()) {
                        // startVPN returning true ends the loop, also for consent pending or an
                        // unknown tag, where no retry is wanted.
                        if (startVPN(tag)) {
                            tuple.restarting = false;
                            tuple.resetErrorMessages();

                            if (isInterrupted()) {
                                // interrupted while connecting, the tunnel is up anyway
                            }
                            break;
                        }
                        else if (numberOfRetryWithoutSuccess >= vpnConfig.getQuickRetryMaxAttempts() &&
                                tuple.chanbuf != null){
                            // quick connection has some issues, let's reset the socket buffer
                            tuple.chanbuf.close();
                            tuple.chanbuf = vpnConfig.getTaggedRetryOnDemand(tuple.tag)  ? TunnelSocketFactory.getChannel("buf", tuple.tag) : null;
                            if (tuple.chanbuf != null) {
                                try {
                                    tuple.chanbuf.connect(MIVpnService.this, vpnConfig);
                                } catch (IOException e) {
                                    // unable to connect, reset the socket
                                    tuple.chanbuf = null;
                                    MiLog.reportException(TAG, e);
                                }
                            }
                        }
                    } else if (tuple.chanbuf != null && !((PipeSocketImpl)tuple.chanbuf).hasPackets()) {
                        MiLog.v(TAG, tag + " - there is no outgoing packets yet, delaying retry.");
                        sendMessageToActivity(tag, R.string.srv_msg_waiting, vpnConfig.getTaggedServer(tag), "", Constants.MSG_RETRYING);
                    }
                    // Only the first iteration can skip the wait.
                    localRestartNow = false;
                }
                // set the connect thread as dead - but don't record any status.
                tuple.reconThread = null;
            }
        };
        tuple.reconThread.start();
    }

    private void resetErrorMessages(){
        networkErrorMsg = "";
        serverErrorMsg = "";
        configErrorMsg = "";
    }

    /**
     * Joins the network error, then the service-level errors for a null tag or the tuple's errors
     * for a tag, each on its own line; trim drops the leading newline, so one error yields just
     * its text.
     */
    private String generateRetryInfoMsg(Object tag, String nextRetryTime) {
        StringBuilder sb = new StringBuilder();

        if (!networkErrorMsg.isEmpty()){
            sb.append("\n");
            sb.append(networkErrorMsg);
        }
        if (tag == null && !configErrorMsg.isEmpty()) {
            sb.append("\n");
            sb.append(configErrorMsg);
        }
        if (tag == null && !serverErrorMsg.isEmpty()) {
            sb.append("\n");
            sb.append(serverErrorMsg);
        }
        if (tag != null) {
            TunnelTuple tuple = tunnelTuples.get(tag);
            if (tuple != null && !tuple.configErrorMsg.isEmpty()) {
            sb.append("\n");
            sb.append(tuple.configErrorMsg);
        }
            if (tuple != null && !tuple.serverErrorMsg.isEmpty()) {
            sb.append("\n");
            sb.append(tuple.serverErrorMsg);
        }
        }

        return sb.toString().trim();
    }

    /**
     * Refreshes the underlying network and DNS mapping, drops every app tunnel buffer and
     * reconnects each app tunnel at once; the OS tun tuple is not touched.
     */
    public void handleNetworkChange() {
        activeNetwork = null;
        getSystemDNSServers();
        MiLog.i(TAG, "Handle Network Change, attempt connect");

        // Sets the network error text shown in retry notices while no network is available.
        if (!isNetworkAvailable()) {
            networkErrorMsg = getString(R.string.vr_error_network);
        }

        // Without a configuration there are no tunnels to reconnect.
        if (vpnConfig == null) {
            MiLog.i(TAG, "Tunnel did not receive any configuration yet, ignoring Network Change event.");
            return;
        }

        synchronized(tunnelTuples) {
            for (TunnelTuple tuple : tunnelTuples.values()) {
                if (tuple != null && tuple.tag != VpnConfiguration.TAG_OS_TUN) {
                    if (tuple.chanbuf != null) {
                        tuple.chanbuf.close();
                        tuple.chanbuf = null;
                    }
                    connectTunnel(tuple.tag, true);
                }
            }
        }
    }

    /**
     * ERR_USER_CONSENT makes startVPN stop retrying; the other errors make it retry only for a
     * known tuple.
     */
    private enum StatusCode {
        OK,                     // all good, can start
        ERR_NETWORK,            // not connected to network
        ERR_CONFIGURATION,      // no config or already closed for good
        ERR_USER_CONSENT,       // wait for user consent (yes, user consent is not really an error!)
        ERR_INTERRUPTED         // user consent or wait for connection interrupted
    }
    /**
     * Checks in order: network (app tunnels only), configuration validity, presence of the tag in
     * the configuration, then consent; the OS tun skips the network check because its tun is
     * local.
     */
    private StatusCode canStartTunnel(Object tag) {
        GlobalState gs = (GlobalState)getApplication();

        if (tag != VpnConfiguration.TAG_OS_TUN && !isNetworkAvailable()) return StatusCode.ERR_NETWORK;

        Constants.ValidationStatusCode configStatusCode;

        if (configValidationResult != null)
            configStatusCode = configValidationResult.getValidationStatusCode();
        else
            configStatusCode = Constants.ValidationStatusCode.PV_UNKNOWN;

        // A missing or invalid result makes this call process the configuration again.
        if (configValidationResult == null
                || ((configStatusCode != Constants.ValidationStatusCode.PV_OK)
                && (configStatusCode != Constants.ValidationStatusCode.PV_OK_WARNING))) {
            configValidationResult = AppConfigManager.processConfiguration(gs, ConfigurationParserFactory.CfgParserType.NONE);
        }
        vpnConfig = gs.getVpnConfig();

        // A tag absent from the configuration is treated like a deleted configuration.
        if (tag != VpnConfiguration.TAG_OS_TUN && vpnConfig.getTaggedConfiguration(tag) == null)
            configStatusCode = Constants.ValidationStatusCode.PV_DELETED;

        if (configStatusCode != Constants.ValidationStatusCode.PV_OK &&
                configStatusCode != Constants.ValidationStatusCode.PV_OK_WARNING) {
            // the retry message of a tunnel reads its own tuple's text, the generic one this field
            configErrorMsg = configValidationResult.getDisplayMsg();
            if (tunnelTuples.get(tag) != null)
                tunnelTuples.get(tag).configErrorMsg = configErrorMsg;
            return StatusCode.ERR_CONFIGURATION;
        }

        // check for user consent: certificate access for app tunnels, VPN permission for the OS tunnel
        try {
            // App tunnels need the client certificate alias; a KeyChainException from
            // getPrivateKey counts as missing consent, and the returned key is not used.
            if (tag != VpnConfiguration.TAG_OS_TUN) {
                if (gs.getVpnConfig().getClientCertificateCN() == null) {
                    throw new IllegalStateException("client alias is not configured");
                } else {
                    KeyChain.getPrivateKey(gs, gs.getVpnConfig().getClientCertificateCN());
                    gs.getVpnConfig().setAlias(gs.getVpnConfig().getClientCertificateCN());
                    MiLog.i(TAG, tag + " alias = " + gs.getVpnConfig().getAlias());
                    return StatusCode.OK;
                }
            } else {
                // VpnService.prepare returns an intent while the user has not yet allowed this app
                // as the VPN, and null once allowed.
                Intent userConsentIntent = VpnService.prepare(gs.getMiVpnContext());
                if (userConsentIntent != null) {
                    sendMessageToActivity(R.string.notification_user_consent, "", Constants.USER_VPN_CONSENT,
                            Constants.MSG_USER_CONSENT);
                    return StatusCode.ERR_USER_CONSENT;
                }
                return StatusCode.OK;
            }
        }
        catch (KeyChainException es) {
            MiLog.d(TAG, tag + " Received KeyChainException with message: " + es.getMessage());
            sendMessageToActivity(R.string.notification_user_consent, "", Constants.USER_CERTIFICATE_CONSENT,
                    Constants.MSG_USER_CONSENT);
            return StatusCode.ERR_USER_CONSENT;
        } catch (IllegalStateException| InterruptedException e) {
            MiLog.e(TAG,e.getMessage() != null ? e.getMessage() : "");
        }
        return StatusCode.ERR_INTERRUPTED;
    }

    /**
     * Registers for restriction changes, package changes outside KNOX, the local configuration
     * broadcast and connectivity changes, once each.
     */
    private void setupReceivers() {
        // Start listening for application install/remove
        // Start listening for updates and changes in User/App Configurations
        if (!isAppReceiverRegistered)    {
            MiLog.v(TAG, "Register AppReceiver");
            if (appReceiver == null) {
                appReceiver = new AppConfigurationsReceiver(this);
                MiLog.d(TAG, "new instance of AppConfigurationReceiver");
            }
            isAppReceiverRegistered = true;
            IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            registerReceiver(appReceiver, restrictionsFilter);

            if (! ((GlobalState)getApplication()).inKnox()) {
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                packageFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
                packageFilter.addDataScheme("package");
                registerReceiver(appReceiver, packageFilter);
            }

            // local broadcast carrying a new Config.
            LocalBroadcastManager.getInstance(this).registerReceiver(appReceiver, new IntentFilter(MSG_CONFIG_UPDATE));
        }

        //On Network Change we need to reconnect
        if (!isNetworkReceiverRegistered)    {
            MiLog.v(TAG, "Register Network Change Receiver");
            if (networkChangeReceiver == null) {
                networkChangeReceiver = new NetStatusReceiver(this);
                MiLog.v(TAG, "new instance of NetStatusReceiver");
            }
            isNetworkReceiverRegistered = true;
            IntentFilter networkChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, networkChangeFilter);
        }
    }

    private void closeReceivers() {
        if (appReceiver !=null && isAppReceiverRegistered) {
            MiLog.v(TAG, "Unregister AppReceiver");
            isAppReceiverRegistered = false;
            unregisterReceiver(appReceiver);
        }
        if (networkChangeReceiver != null && isNetworkReceiverRegistered) {
            MiLog.v(TAG, "Unregister NetworkChangeReceiver");
            isNetworkReceiverRegistered = false;
            unregisterReceiver(networkChangeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(appReceiver);
        }
    }

    /**
     * Builds the objects the alarm methods rely on; it must run before setupAlarm, cancelAlarm or
     * isAlarmRunning.
     */
    private void initAlarmManager() {
        alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmAutoStartIntent = new Intent(this, AutoStartReceiver.class);
        alarmAutoStartIntent.setAction(ALARM_ACTION);
    }

    /**
     * Interval 0 cancels a running alarm; an unchanged interval keeps it; otherwise the repeating
     * alarm is set and the interval saved, e.g. 300 s becomes 300000 ms.
     */
    private void setupAlarm() {
        long alarmFreqInSec = vpnConfig.getAppRunningCheckIntervalSec();
        boolean isAlarmRunning = this.isAlarmRunning();
        if (alarmFreqInSec == 0) {
            if(isAlarmRunning) {
                MiLog.i(TAG, "Alarm Setup is canceled as appRunningCheckIntervalValue was set to 0");
                cancelAlarm();
            }
        } else {
            if (isAlarmRunning && getAlarmFrequency() == alarmFreqInSec ) {  // frequency is the same as before
                MiLog.d(TAG, "Alarm already set & no change in config");
            } else {
                long alarmFreqInMilliSec = alarmFreqInSec * 1000;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,alarmAutoStartIntent,0);
                alarmManager.setInexactRepeating (AlarmManager.ELAPSED_REALTIME, alarmFreqInMilliSec, alarmFreqInMilliSec, pendingIntent);
                saveAlarmFrequency(alarmFreqInSec);
                MiLog.d(TAG, "Setting up alarm with frequency " + alarmFreqInMilliSec + " milliseconds");
            }
        }
    }

    /**
     * Cancelling the PendingIntent makes isAlarmRunning's FLAG_NO_CREATE lookup return null
     * afterwards.
     */
    private void cancelAlarm() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,alarmAutoStartIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
    }

    /**
     * FLAG_NO_CREATE only looks up an existing PendingIntent for the same intent, so a non-null
     * result means an alarm was set and not cancelled.
     */
    private boolean isAlarmRunning() {
        //  check if alarm already set
        boolean isAlarmAlreadySet = (PendingIntent.getBroadcast(getApplicationContext(),0,
                alarmAutoStartIntent,PendingIntent.FLAG_NO_CREATE) != null);
        return isAlarmAlreadySet;
    }

    /**
     * commit writes synchronously, so getAlarmFrequency sees the new value at once.
     */
    private void saveAlarmFrequency(long alarmFreqSec) {
        SharedPreferences preferences = getSharedPreferences(VPN_SERVICE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(ALARM_INTERVAL, alarmFreqSec);
        editor.commit();
    }

    private long getAlarmFrequency() {
        SharedPreferences preferences = getSharedPreferences(VPN_SERVICE_PREFS, Context.MODE_PRIVATE);
        return preferences.getLong(ALARM_INTERVAL,0);
    }

    /**
     * True when both configurations exist and the new one is not deleted.
     */
    private boolean isTunnelConfigAvailable(VpnConfiguration currentConfig,VpnConfiguration newConfig) {
        return currentConfig != null && newConfig != null && !newConfig.isDeleted();
    }

    /**
     * Besides returning the status, it sets or clears networkErrorMsg, adding the system's reason
     * when one is given.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.
                                            getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean networkAvail;
        if ((netInfo != null) && (netInfo.isConnectedOrConnecting())) {
            networkErrorMsg = "";
            networkAvail = true;
            MiLog.d(TAG, "network: " + netInfo.getTypeName());
        } else {
            networkErrorMsg = getString(R.string.vr_error_network);
            if(netInfo != null && netInfo.getReason()!= null && !netInfo.getReason().isEmpty()) {
                networkErrorMsg = networkErrorMsg + "\n" + netInfo.getReason();
            }
            MiLog.d(TAG, "network error : " + networkErrorMsg);
            networkAvail = false;
        }
        return networkAvail;
    }

    /**
     * Picks the parser by action and caller uid: the local broadcast from the system uid uses
     * KNOX, from this app FILE, from anyone else JSON; restriction changes use AFW.
     */
    private void handleConfigurationsUpdate(String action, int callerUid) {
        try {
            GlobalState gs = (GlobalState) getApplication();
            ConfigurationParserFactory.CfgParserType type = ConfigurationParserFactory.CfgParserType.NONE;
            if (action.equals(MSG_CONFIG_UPDATE)) {
                // detect which parser to use
                if (callerUid == android.os.Process.SYSTEM_UID)          // caller is KNOX service
                    type = ConfigurationParserFactory.CfgParserType.KNOX;
                else if (callerUid == android.os.Process.myUid())   // caller is MI application
                    type = ConfigurationParserFactory.CfgParserType.FILE;
                else
                    type = ConfigurationParserFactory.CfgParserType.JSON;
            } else
                type = ConfigurationParserFactory.CfgParserType.AFW;

            ActivityMessage actmsg = null;
            if (type == ConfigurationParserFactory.CfgParserType.JSON) {
                if (lastState.messageResourceId != -1) {
                    // this is the case when no configuration received yet, we will set the message
                    // to "waiting for configuration", however, we want to save this message to
                    // display it after obtaining the configuration
                    actmsg = new ActivityMessage(lastState);
                }
                sendMessageToActivity(R.string.srv_msg_config, "", "", Constants.STATE_GETING_CONF);
            }
            // After processing, GlobalState holds the new configuration while vpnConfig still
            // holds the old one for comparison.
            configValidationResult = AppConfigManager.processConfiguration(gs, type);
            VpnConfiguration newConfig  = gs.getVpnConfig();
            // Read before vpnConfig is replaced so the alarm is rescheduled only when the interval
            // changed.
            int currentAlarmInterval = vpnConfig.getAppRunningCheckIntervalSec();
            int newAlarmInterval = newConfig.getAppRunningCheckIntervalSec();

            if (isTunnelConfigAvailable(vpnConfig,newConfig)) {
                if (vpnConfig.equals(newConfig)) {
                    MiLog.i(TAG, "sent config is the same as current one");
                    if (actmsg != null)   // We are waiting for configuration - keep it displayed
                        sendMessageToActivity(actmsg.messageResourceId, actmsg.messageParams, actmsg.additionalInfo,
                                actmsg.messageType);
                    else
                        lastState.reset();
                } else {
                    MiLog.i(TAG, "sent config is different from current one");
                    // we need to find out which config's actually changed, then ask those changed config to finish.
                    // and recreate them
                    if(!UtilHelper.areEqual(vpnConfig.getDNSResolverIPList(), newConfig.getDNSResolverIPList()) ||
                       !UtilHelper.areEqual(vpnConfig.getSplitDNSDeviceIP(), newConfig.getSplitDNSDeviceIP())) {
                        activeNetwork = null;
                        getSystemDNSServers();
                    }
                    // Returns the tags whose settings differ, including TAG_OS_TUN when the tun
                    // setup changed.
                    Collection<Object> tags = vpnConfig.compareTo(newConfig);
                    MiLog.i(TAG, "CONFIG: Received new vpn profiles. Restarting tunnel " + Arrays.deepToString(tags.toArray()));
                    if (tags.isEmpty() && actmsg != null)   // We are waiting for configuration - keep it displayed
                        sendMessageToActivity(actmsg.messageResourceId, actmsg.messageParams, actmsg.additionalInfo,
                                actmsg.messageType);
                    else
                        lastState.reset();

                    // there are changed configurations, let's reset it.
                    vpnConfig = gs.getVpnConfig();
                    // Changed tunnels are closed first: the OS tun loses its interface and
                    // channel, app tunnels are closed using the new retry-on-demand setting, and
                    // tuples with only a buffer lose it.
                    for (Object tag : tags) {
                        TunnelTuple tuple = tunnelTuples.get(tag);
                        if (tag == VpnConfiguration.TAG_OS_TUN) {
                            ParcelFileDescriptor pfd = mInterface.getAndSet(null);
                            if (pfd != null) {
                                try {
                                    pfd.close();
                                } catch (IOException ioe) {
                                    MiLog.reportException(TAG, ioe);
                                }
                                MiLog.v(TAG, "Closed the tunnel interface due to config changed");
                            }
                            if (tuple != null && tuple.channel != null) {
                                MiLog.v(TAG, "Closing android TUN channel due to config changed");
                                closeTunnelTuple(tuple, false);
                            }
                        } else {
                            if (tuple != null && tuple.channel != null) {
                                MiLog.v(TAG, "Closing " + tag + " SSL channel due to config changed");
                                closeTunnelTuple(tuple, newConfig.getTaggedRetryOnDemand(tag));
                            }
                            else if (tuple != null && tuple.chanbuf != null) {
                                    tuple.chanbuf.close();
                                    tuple.chanbuf = null;
                            }
                        }
                    }

                    // reconnect the changed tunnels that are still configured right away, drop the removed ones.
                    for (Object tag : tags) {
                        if (tag == VpnConfiguration.TAG_OS_TUN || vpnConfig.getTunnelTags().contains(tag))
                            connectTunnel(tag, true);
                        else
                            tunnelTuples.remove(tag);
                    }
                }
            } else {
                // A missing or deleted configuration stops everything, including the service.
                sendMessageToActivity(VpnConfiguration.TAG_OS_TUN, R.string.srv_msg_stopped, "", "Configuration not received from EMM client", Constants.MSG_STOPPED);
                MiLog.d(TAG, "CONFIG: deleted , stopped");
                stopTunnel("Configuration not received from EMM client", true, true);
            }
            // Taken again so every path ends with vpnConfig equal to GlobalState's configuration.
            vpnConfig = gs.getVpnConfig();
            if (currentAlarmInterval != newAlarmInterval) {
                setupAlarm();
            }
        }
        catch (Exception e) {
            MiLog.d(TAG,"exception in handleConfigurationsUpdate " + e.getMessage());
            MiLog.reportException(TAG, e);
        }
    }

    /**
     * Receives package, restriction and configuration broadcasts and hands the work to new
     * threads.
     */
    class AppConfigurationsReceiver extends BroadcastReceiver {
        MIVpnService vpnService;
        public AppConfigurationsReceiver(MIVpnService vpnService) {
            this.vpnService = vpnService;
        }
        /* This function runs in the context of the Intent Receiver
        and must spawn a thread to do any major work.
        */
        @Override
        public void onReceive(Context context, Intent intent) {

            MiLog.d(TAG, "App Config update is received: " + intent.getAction() + " on " + intent.getData());
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // a new app was installed, rebuild the tun interface if it is on the allowed / disallowed list
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    new Thread("AppInstalled") {
                        public void run() {
                            String appPackageName = intent.getData().getSchemeSpecificPart();
                            // Only a package on the allowed or disallowed list needs the interface
                            // rebuilt, because the builder skipped it while it was not installed.
                            if (vpnConfig != null &&
                                    (vpnConfig.getAllowedAppList().contains(appPackageName) ||
                                            vpnConfig.getDisallowedAppList().contains(appPackageName))) {
                                ParcelFileDescriptor pfd = mInterface.getAndSet(null);
                                if (pfd != null) {
                                    try {
                                        pfd.close();
                                    } catch (IOException e) {
                                        MiLog.reportException(TAG, e);
                                    }
                                    MiLog.v(TAG, "Closed the tunnel interface due to new installed app " + appPackageName);
                                }
                                if (getOsTunChannel() != null) {
                                    MiLog.v(TAG, "Closing android TUN channel due to new installed app " + appPackageName);
                                    closeTunnelTuple(tunnelTuples.get(VpnConfiguration.TAG_OS_TUN), false);
                                }
                                // connectNow false makes the OS tun connect thread rebuild the
                                // interface, then wait one retry interval before connecting the
                                // channel.
                                connectTunnel(VpnConfiguration.TAG_OS_TUN, false);
                            }
                        }
                    }.start();
                }
            } else if (intent.getAction().equals(MSG_CONFIG_UPDATE) ||
                    intent.getAction().equals(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)) {
                new Thread("Configuration Update Thread") {
                    public void run() {
                        // A missing "Caller" extra gives 0, which selects the JSON parser unless
                        // it matches one of the checked uids.
                        vpnService.handleConfigurationsUpdate(intent.getAction(), intent.getIntExtra("Caller", 0));
                    }
                }.start();
            }
        }
    }

    public VpnConfiguration getVpnConfig() {
        return vpnConfig;
    }

    public FileDescriptor getOsTunIntfFD() {
        return mInterface.get() != null ? mInterface.get().getFileDescriptor() : null;
    }
    /**
     * Creates the OS tun tuple on first use under the map lock, so callers always find it; the
     * returned channel is null while the OS tun is down.
     */
    public SocketTunnelInterface getOsTunChannel() {
        TunnelTuple osTunTuple;
        synchronized (tunnelTuples) {
            osTunTuple = tunnelTuples.get(VpnConfiguration.TAG_OS_TUN);
            if (osTunTuple == null) {
                osTunTuple = new TunnelTuple(VpnConfiguration.TAG_OS_TUN);
                tunnelTuples.put(VpnConfiguration.TAG_OS_TUN, osTunTuple);
            }
        }
         return osTunTuple.channel;
    }

    /**
     * Picks the underlying network: the active one from M on, else the process default; if it is a
     * VPN, the first other network is used, skipping VPN, Bluetooth and dummy, with any WiFi
     * network winning.
     */
    public  void getSystemDNSServers() {
        Network defaultNetwork;

        try {
            Context ctx = getApplicationContext();
            Network selectedNetwork = null;

            ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MiLog.d(TAG, "using >= M - getActiveNetwork");
                defaultNetwork = cm.getActiveNetwork();
            }
            else {
                MiLog.d(TAG,"using L - getProcessDefaultNetwork");
                defaultNetwork = ConnectivityManager.getProcessDefaultNetwork();
            }

            if(MiLog.isVerboseEnabled()) {
                for (Network network : cm.getAllNetworks()) {
                    LinkProperties lp1 = cm.getLinkProperties(network);
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    MiLog.d(TAG, "Network:\n" + (networkInfo != null ? networkInfo.getTypeName() : null) + " "+ lp1);
                }
            }

            NetworkInfo networkInfo = cm.getNetworkInfo(defaultNetwork);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                MiLog.d(TAG, "Default network is VPN, find different one");
                int selectedNetworkType = -1;
                for (Network network : cm.getAllNetworks()) {
                    NetworkInfo nw = cm.getNetworkInfo(network);
                    if (nw == null){
                        MiLog.d(TAG, "Network info is null");
                    } else {
                        int netType = nw.getType();
                        if (netType == ConnectivityManager.TYPE_VPN || netType == ConnectivityManager.TYPE_BLUETOOTH || netType == ConnectivityManager.TYPE_DUMMY)
                            continue;

                        if (selectedNetworkType < 0) {
                            selectedNetworkType = netType;
                            selectedNetwork = network;
                        } else if (netType == ConnectivityManager.TYPE_WIFI) {
                            // prefer WIFI - whatever was selected before is changed to the WIFI.
                            selectedNetworkType = netType;
                            selectedNetwork = network;
                        }
                    }
                }
                defaultNetwork = selectedNetwork;
            } else {
                MiLog.d(TAG, "Got Default network is " + defaultNetwork + " and its info " + networkInfo);
            }

            // Stored before the check below, so a failed lookup can still leave a network here.
            activeNetwork = defaultNetwork;
            if(defaultNetwork == null || networkInfo == null )
                throw new Exception("There is no default network or network Info is not obtained");

            LinkProperties linkProperties = cm.getLinkProperties(defaultNetwork);
            if(MiLog.isDebugEnabled()) {
                MiLog.d(TAG, "Default Network:\n" + linkProperties.toString());
            }
            deviceDNSList.clear();
            for(InetAddress ia : linkProperties.getDnsServers())
                deviceDNSList.add(ia);
            // The split DNS device IP goes to index 0, so the first tun DNS server maps to it.
            if (vpnConfig != null && vpnConfig.getSplitDNSDeviceIP() != null && vpnConfig.getSplitDNSDeviceIP().length() > 0) {
                try {
                    MiLog.d(TAG, "Change device VPN ip to " + vpnConfig.getSplitDNSDeviceIP());
                    deviceDNSList.add(0, InetAddress.getByName(vpnConfig.getSplitDNSDeviceIP()));
                } catch (Exception e) {
                    MiLog.e(TAG, "cannot convert '" + vpnConfig.getSplitDNSDeviceIP() + "' to IP address");
                }
            }
            // dnsMap is rebuilt from the same sources and in the same order as in
            // configureVPNService, now with the new device DNS list.
            if (vpnConfig != null && vpnConfig.getDNSResolverIPList() != null && vpnConfig.getDNSResolverIPList().size() > 0 ) {
                dnsMap.clear();
                int currentIndex = 0;
                for (InetAddress dns : vpnConfig.getDNSResolverIPList()) {
                    mapDNSServers(currentIndex++, dns);
                }
            } else if (serverDNSIpList.size() > 0) {
                dnsMap.clear();
                int currentIndex = 0;
                InetAddress ia;
                for (String dns : serverDNSIpList.keySet()) {
                    ia = Inet4Address.getByName(dns);
                    mapDNSServers(currentIndex++, ia);
                }
            } else {
                MiLog.d(TAG, "No DNS Servers were added to Tunnel");
            }

            // Takes the first non-link-local address, rebuilt from its raw bytes, as the device
            // IP.
            for(LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                if(!linkAddress.getAddress().isLinkLocalAddress()) {
                    interfaceIP = new InetSocketAddress(InetAddress.getByAddress(linkAddress.getAddress().getAddress()), 0);
                    MiLog.i(TAG, " Got default device IP: " + interfaceIP.toString());
                    break;
                }
            }

            if(MiLog.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Interface name: ").append(linkProperties.getInterfaceName()).append(" IP:")
                        .append(interfaceIP.getAddress() != null ?  interfaceIP.getAddress().getHostAddress() : "null");
                sb.append("\nDNS IPs: ");
                for(InetAddress ia : deviceDNSList) {
                    if(ia != null) { sb.append(ia.getHostAddress()); sb.append(","); }
                }
                MiLog.d(TAG, sb.toString());
            }
        } catch (Exception e) {
            MiLog.w(TAG, "GetSystemDNSServers: " + e.getMessage());
        }
    }

    /**
     * The longest running time counts every entry, including threads removed in this pass.
     */
    private void cleanZombieRelayThreads() {
        // remove all dead relay threads from the book keeping and report the longest running one.
        int removed = 0;
        int alive;
        long theLongestRT = 0;
        String threadName = "None";

        synchronized(zombieRelayThreads) {
            Iterator<Map.Entry<Thread, Long>> it = zombieRelayThreads.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Thread, Long> entry = it.next();
                Thread thd = entry.getKey();

                long rt = (System.currentTimeMillis() - entry.getValue());

                if (rt > theLongestRT) {
                    theLongestRT = rt;
                    threadName = thd.getName();
                }
                if (!thd.isAlive()) {
                    it.remove();
                    removed++;
                }
            }

            alive = zombieRelayThreads.size();
        }
        MiLog.i(TAG, "Clean zombie relay threads: removed/alive " + removed + "/" + alive +
                " with the longest running time " + theLongestRT + " ms thread named " + threadName);
    }

    private String getUserAgent() {
        String container = "";

        // Native and unknown environments leave the container part of the user agent empty.
        switch (AppConfigManager.getCurrentEnvironment()) {
            case ACM_NATIVE:
            case ACM_UNKNOWN:
                break;
            default:
                container = AppConfigManager.getCurrentEnvironment().toString();
                break;
        }
        return String.format(USER_AGENT, container, GlobalState.getVersion(), GlobalState.getOSVersion());
    }

    /**
     * Without a channel it only stops the connect thread and drops the buffer; with one it closes
     * the channel, quits the relay looper, records the relay thread as a zombie, stops the connect
     * thread and replaces the buffer.
     */
    private void closeTunnelTuple(TunnelTuple tuple, boolean retryOnDemand) {
        if(tuple != null) {
            if (tuple.channel == null) {
                if (tuple.reconThread != null) {
                    tuple.reconThread.interrupt();
                    tuple.reconThread = null;
                }
                if (tuple.chanbuf != null) {
                    tuple.chanbuf.close();
                }
                tuple.chanbuf = null;
            } else {
                // Locks on the channel object and checks again, so two threads closing the same
                // tuple close it once.
                synchronized (tuple.channel) {
                    if (tuple.channel != null) {
                        tuple.channel.close();
                        tuple.channel = null;
                        if (tuple.relayLooper != null) {
                            tuple.relayLooper.quit();  // make the polling in the other thread exit
                            tuple.relayLooper = null;
                        }
                        if (tuple.relayThread != null) {
                            // book keeping, for later finding out any big chance that there is a zombie thread
                            zombieRelayThreads.put(tuple.relayThread, System.currentTimeMillis());
                            tuple.relayThread = null;
                        }
                        if (tuple.reconThread != null) {
                            tuple.reconThread.interrupt();
                            tuple.reconThread = null;
                        }
                        if (tuple.chanbuf != null) {
                            tuple.chanbuf.close();
                        }
                        // With retry on demand a fresh "buf" socket takes outgoing packets until
                        // reconnect; if connecting it fails, no buffer is kept.
                        tuple.chanbuf = retryOnDemand ? TunnelSocketFactory.getChannel("buf", tuple.tag) : null;
                        if (tuple.chanbuf != null) {
                            try {
                                tuple.chanbuf.connect(MIVpnService.this, vpnConfig);
                            } catch (IOException e) {
                                // unable to connect, reset the socket
                                tuple.chanbuf = null;
                                MiLog.reportException(TAG, e);
                            }
                        }
                    }
                }
            }
        }
    }
}
