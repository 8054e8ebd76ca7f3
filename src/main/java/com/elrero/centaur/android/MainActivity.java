/*
 * Runs the tunnel's main screen: a switch that turns the VPN on or off, a state label, and message
 * rows, kept in step with MIVpnService through a pair of Messengers. Turning the switch on stores
 * the choice, gets VPN consent through VpnService.prepare, then starts and binds the service. Each
 * time the binding connects, MSG_CONNECT is sent with this activity's messenger as replyTo.
 * Replies arrive in MessageHandler, which routes them to updateVPNStateInUI and showMessage.
 * onResume binds only when the stored tunnel flag is set, and onPause undoes any binding.
 */
package com.elrero.centaur.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements three listener interfaces. The switch itself gets its own anonymous listener in
 * onCreate, and alias is the KeyChain callback passed to choosePrivateKeyAlias in
 * handleUserConsentRequests.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MainActivity extends MIActivity implements View.OnClickListener, KeyChainAliasCallback, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "MIVPNMainActivity";
    /**
     * Name of the private preference file that holds ENABLE_TUNNEL, ENABLE_SWITCH and HIDE_SWITCH.
     */
    private static final String TUNNEL_STATE_PREFS = "TUNNEL_STATE_PREFS";
    /**
     * The user's on/off choice, written by setEnableTunnel and read with a default of true by
     * getEnableTunnel.
     */
    private static final String ENABLE_TUNNEL = "ENABLE_TUNNEL";
    /**
     * Last config value for whether the switch may be used, cached so the switch can be set up
     * before a config is loaded.
     */
    private static final String ENABLE_SWITCH = "ENABLE_SWITCH";
    private static final String HIDE_SWITCH = "HIDE_SWITCH";
    private Toolbar mToolbar;

    /**
     * Views for messages with no tag or with VpnConfiguration.TAG_OS_TUN; their mTag stays null,
     * so no tag text is shown for them.
     */
    private ConnectionViews additionalViews;
    private ViewGroup connectionsView;

    /**
     * Collapsed height of a message view, in lines; the expand marker appears when the text needs
     * more than this.
     */
    private static final int LINE_LIMIT = 1;

    private TextView tunnelStateTextView;

    private SwitchCompat tunnelSwitchSC;

    private Intent vpnIntent;

    /**
     * Sent as replyTo in bind, connect and unbind messages so the service can answer into
     * MessageHandler.
     */
    private Messenger messenger = new Messenger(new MessageHandler());
    /**
     * Set in onServiceConnected and never cleared, so after unbinding it still holds the binder
     * from the earlier connection.
     */
    private Messenger vpnServiceMessenger;
    /**
     * Set right after bindService is called, before the connection completes, so unbindVPNService
     * can pair every bindService with an unbindService.
     */
    private boolean serviceBound;

    /**
     * Per-tag message rows, created lazily by showMessage. Keys are looked up with equals and
     * hashCode, while the TAG_OS_TUN check in showMessage compares by reference.
     */
    private Map<Object, ConnectionViews> taggedConnections =
            Collections.synchronizedMap(new HashMap<Object, ConnectionViews>());

    // service connection for binding with VPN Service
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            vpnServiceMessenger = new Messenger(service);
            serviceBound = true;
            // Each completed binding, whether from onActivityResult or onResume, sends
            // MSG_CONNECT, and that message carries the messenger the service replies to.
            sendConnect();
        }

        // Called only when the service process dies unexpectedly. The stale vpnServiceMessenger is
        // kept, so later sends may fail with RemoteException, which the send methods log. The
        // binding stays registered, so serviceBound stays set and onPause still unbinds.
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Only picks the log level in showMessage; the shown text gets the same color for every type.
     */
    public enum MsgColorType {
        MCT_NORMAL,
        MCT_ERROR,
        MCT_WARNING
    }

    /**
     * One set of views per message target. isExpandTextView records whether the message view
     * currently shows all of its lines.
     */
    class ConnectionViews {
        TextView mTag;
        TextView mMessages;
        TextView expandTextView;
        View additionalInformationContainerView;
        boolean isExpandTextView;
    }


    // handler for the messages received from VPN Service
    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler {
        /**
         * The no-argument Handler constructor binds to the looper of the thread that creates it;
         * here that is the thread constructing the activity, since the instance is made in a field
         * initializer.
         */
        public MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                MiLog.d(TAG, "UI: recv msg " + msg.toString());
                // Fetched before the switch because MSG_GET_CONFIG stores the received config in the
                // application state.
                GlobalState gs = (GlobalState) getApplication();

                // Any message from the service clears the notification shown by MINotification.
                MINotification.clear(getApplicationContext());

                // msg.what codes are shared with the service. updateVPNStateInUI takes its own
                // separate set of state codes, the STATE_ ones.
                switch (msg.what) {
                    case Constants.MSG_CONNECTED:     // tunnel connected
                        updateVPNStateInUI(Constants.STATE_CONNECTED);
                        // The bundle carries a string resource id and its format argument;
                        // showBundleMessage turns them into text for the row keyed by msg.obj.
                        showBundleMessage(msg.obj, msg.getData(), false, false);
                        break;
                    case Constants.MSG_RETRYING:     // tunnel retrying
                        updateVPNStateInUI(Constants.STATE_RETRY);
                        showBundleMessage(msg.obj, msg.getData(), false, true);
                        break;
                    case Constants.MSG_STARTED:    // tunnel established
                        updateVPNStateInUI(Constants.STATE_STARTED);
                        showBundleMessage(msg.obj, msg.getData(), false, false);
                        // A configuration warning kept in GlobalState is appended as a warning
                        // line under the start message.
                        if (!GlobalState.warningConfigurationMessage.isEmpty()) {
                            showMessage(msg.obj, GlobalState.warningConfigurationMessage, true, MsgColorType.MCT_WARNING);
                        }
                        break;
                    // Matches the same constant that is then passed to updateVPNStateInUI, so the
                    // label shows the obtaining-config text.
                    case Constants.STATE_GETING_CONF:    // obtaining config
                        updateVPNStateInUI(Constants.STATE_GETING_CONF);
                        break;
                    case Constants.MSG_TEXT:     // tunnel connecting
                        showBundleMessage(msg.obj, msg.getData(), false, false);
                        if (!msg.getData().isEmpty()) {
                            int messid = msg.getData().getInt("messageResourceId", -1);
                            // Only the connecting message refreshes the switch, because by then
                            // the config, and with it the switch settings, may have changed.
                            if (messid == R.string.srv_msg_connecting) {
                                updateVPNSwitchButton();
                            }
                        }
                        break;
                    case Constants.MSG_DISCONNECT:     // tunnel disconnected
                        updateVPNStateInUI(Constants.STATE_DISCONNECTED);
                        // A plain text message replaces the row's text, since append is false.
                        showMessage(msg.obj, "Tunnel disconnected", false, MsgColorType.MCT_NORMAL);
                        break;
                    case Constants.MSG_STOPPED:    // tunnel stopped
                        updateVPNStateInUI(Constants.STATE_STOPPED);
                        showMessage(msg.obj, "Tunnel stopped", false, MsgColorType.MCT_NORMAL);
                        break;
                    case Constants.MSG_CONNECT_ERROR:     // error
                        showBundleMessage(msg.obj, msg.getData(), false, true);
                        break;
                    case Constants.MSG_USER_CONSENT:     // user consent requested by the service
                        Bundle bundle = msg.getData();
                        String actionName = bundle.getString("extraInfo");
                        // A null extraInfo makes handleUserConsentRequests throw once the
                        // certificate CN is set; the catch below logs it.
                        handleUserConsentRequests(actionName);
                        break;
                    case Constants.MSG_GET_CONFIG:     // config from the service
                        MiLog.v(TAG, "Activity received MSG_GET_CONFIG");
                        VpnConfigParcel vcp = msg.getData().getParcelable("config");
                        // A missing config parcel is ignored, leaving the earlier config in
                        // GlobalState.
                        if (vcp != null) {
                            gs.setVpnConfig(vcp.getConfig());
                            MiLog.v(TAG, "Received config: " + vcp.getConfig().printToString());
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception ex) {
                MiLog.d(TAG, "Message exception: " + ex.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MiLog.i(TAG, "Locale:" + getResources().getConfiguration().locale.getDisplayName());
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        additionalViews = new ConnectionViews();

        // The final alias lets the click listener below toggle these same views.
        final ConnectionViews mainViews = additionalViews;
        mainViews.mMessages = (TextView) findViewById(R.id.id_message);

        View.OnClickListener messageViewListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the message or the marker flips between showing every line and
                // LINE_LIMIT lines. On collapse the marker comes back only if the text spans more
                // than one line.
                if (!mainViews.isExpandTextView) {
                    mainViews.mMessages.setMaxLines(Integer.MAX_VALUE);
                    mainViews.isExpandTextView = true;
                    mainViews.expandTextView.setVisibility(View.INVISIBLE);
                } else {
                    mainViews.mMessages.setMaxLines(LINE_LIMIT);
                    mainViews.isExpandTextView = false;
                    if (mainViews.mMessages.getLineCount() > 1) {
                        mainViews.expandTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        mainViews.mMessages.setOnClickListener(messageViewListener);

        mainViews.mMessages.setMaxLines(LINE_LIMIT);

        tunnelSwitchSC = (SwitchCompat) findViewById(R.id.appTunnelOn);
        tunnelStateTextView = (TextView) findViewById(R.id.tunnelStateTextView);
        connectionsView = (ViewGroup) findViewById(R.id.list_connections);
        // The connection list stays invisible until updateVPNStateInUI reports a state that shows
        // it.
        connectionsView.setVisibility(TextView.INVISIBLE);

        mainViews.expandTextView = (TextView) findViewById(R.id.id_expand_textview);
        mainViews.expandTextView.setVisibility(TextView.INVISIBLE);
        mainViews.expandTextView.setOnClickListener(messageViewListener);
        final GlobalState gs = (GlobalState) getApplication();
        // Sets the switch's enabled state and visibility from the cached or loaded config before
        // the listener is attached.
        updateVPNSwitchButton();

        tunnelSwitchSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is stored before starting or stopping, so onResume and bindVPNService
                // see the new value. Programmatic changes through setChecked or toggle also reach
                // this listener.
                setEnableTunnel(gs, isChecked);
                if (isChecked) {
                    startVPN();
                } else {
                    stopVPN();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        MiLog.i(TAG, "onDestroy Called");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        MiLog.v(TAG, "onStop Called");
        super.onStop();
    }

    @Override
    public void onStart() {
        MiLog.v(TAG, "onStart Called");
        super.onStart();
    }

    /**
     * Formats the string resource with addInfo as its single format argument and maps the error
     * flag to a color type.
     */
    private void showMessage(Object tag, int resid, String addInfo, boolean append, boolean error) {
        showMessage(tag, getString(resid, addInfo), append, error ? MsgColorType.MCT_ERROR : MsgColorType.MCT_NORMAL);
    }

    private void showBundleMessage(Object tag, Bundle b, boolean append, boolean error) {
        // An empty bundle shows nothing. Otherwise the resource text is shown first, and a
        // non-empty extraInfo is appended as its own line in the same color type.
        if (!b.isEmpty()) {
            int messid = b.getInt("messageResourceId", -1);
            String messParams = b.getString("messageParams");
            String extraInfo = b.getString("extraInfo");
            String msg = getString(messid, messParams);
            showMessage(tag, msg, append, error ? MsgColorType.MCT_ERROR : MsgColorType.MCT_NORMAL);
            if (!StringUtils.isEmpty(extraInfo)) {
                showMessage(tag, extraInfo, true, error ? MsgColorType.MCT_ERROR : MsgColorType.MCT_NORMAL);
            }
        }
    }

    public void showMessage(final Object tag, final String msgText, final Boolean appendMessage, MsgColorType mct) {

        // Appended text starts on a new line unless it already begins with one; replacing text
        // never gets a separator.
        final String lineSeparator = appendMessage && msgText != null && !msgText.startsWith("\n") ? "\n" : "";
        if (mct == MsgColorType.MCT_ERROR) {
            MiLog.e(TAG, tag + " UI: " + msgText);
        } else if (mct == MsgColorType.MCT_WARNING) {
            MiLog.w(TAG, tag + " UI: " + msgText);
        } else {
            int level = MiLog.getLogLevel();
            // Normal messages are logged only at DEBUG or below, so they are left out of less
            // verbose logs.
            if (level <= MiLog.DEBUG) {
                MiLog.d(TAG, tag + " UI: " + msgText);
            }
        }

        final ConnectionViews targetViews;
        // Untagged messages and those tagged TAG_OS_TUN, checked by reference, go to the main
        // views; any other tag gets its own row.
        if (tag != null && tag != VpnConfiguration.TAG_OS_TUN) {
            if (taggedConnections.containsKey(tag)) {
                targetViews = taggedConnections.get(tag);
            } else {
                targetViews = new ConnectionViews();
                taggedConnections.put(tag, targetViews);

                LayoutInflater li = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The new row is inflated and filled in on the calling thread; only the text
                // updates below run through runOnUiThread.
                View convView = li.inflate(R.layout.main_connection, null);

                targetViews.mTag = (TextView) convView.findViewById(R.id.id_tag);

                targetViews.mMessages = (TextView) convView.findViewById(R.id.id_message);
                final ConnectionViews newViews = targetViews;
                View.OnClickListener messageViewListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!newViews.isExpandTextView) {
                            newViews.mMessages.setMaxLines(Integer.MAX_VALUE);
                            newViews.isExpandTextView = true;
                            newViews.expandTextView.setVisibility(View.INVISIBLE);
                        } else {
                            newViews.mMessages.setMaxLines(LINE_LIMIT);
                            newViews.isExpandTextView = false;
                            if (newViews.mMessages.getLineCount() > 1) {
                                newViews.expandTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };
                targetViews.mMessages.setOnClickListener(messageViewListener);
                targetViews.mMessages.setMaxLines(LINE_LIMIT);

                targetViews.expandTextView = (TextView) convView.findViewById(R.id.id_expand_textview);
                targetViews.expandTextView.setVisibility(TextView.INVISIBLE);
                targetViews.expandTextView.setOnClickListener(messageViewListener);

                // The entry is put before this call, so the index counts the new row: the first
                // tag is added at index 1 and the second at index 2, keeping rows in the order
                // tags first appear.
                connectionsView.addView(convView, taggedConnections.size());
            }
        } else {
            targetViews = additionalViews;
        }

        // Text changes are posted to the UI thread, so this method may be called from other
        // threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Spannable spn =
                        new SpannableString(lineSeparator + msgText);

                // The whole string, separator included, gets one foreground color.
                spn.setSpan(new ForegroundColorSpan(getResources().getColor(
                                R.color.secondary_text_default_material_light)),
                        0, spn.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (targetViews.mTag != null) {
                    targetViews.mTag.setText("" + tag);
                }

                // When appending, the text and its leading newline are added to what the view
                // already shows; otherwise they replace it.
                if (appendMessage) {
                    targetViews.mMessages.append(spn);
                } else {
                    targetViews.mMessages.setText(spn);
                }

                // While collapsed, the expand marker follows whether the text needs more than one
                // line; while expanded, it stays hidden.
                if (!targetViews.isExpandTextView) {
                    targetViews.expandTextView.setVisibility(targetViews.mMessages
                            .getLineCount() > 1 ? TextView.VISIBLE : TextView.INVISIBLE);
                } else {
                    targetViews.expandTextView.setVisibility(TextView.INVISIBLE);
                }
            }
        });
    }

    /**
     * Only logs the requested state on the UI thread; the switch is not changed.
     */
    private void enableSwitch(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiLog.d(TAG, "VPN  switch is " + (isEnable ? "enabled" : "disabled"));
            }
        });
    }

    /**
     * Reacts only to the view with id appTunnelOn: checking it starts the VPN, and unchecking logs
     * the switch as disabled and sends a disconnect.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.appTunnelOn:
                    startVPN();
                    break;
                default:
                    break;
            }
        } else {
            switch (buttonView.getId()) {
                case R.id.appTunnelOn:
                    enableSwitch(false);
                    stopVPN();
                    break;
                default:
                    break;
            }
        }
    }

    private void startVPN() {
        MiLog.w(TAG, "VPN is enabled by user");

        // Clears the notification before the consent check so that a stale notice does not stay
        // up.
        MINotification.clear(this);
        // prepare returns an intent only when the user still has to consent; a null result means
        // consent was already given.
        Intent intent = VpnService.prepare(((GlobalState) getApplication()).getMiVpnContext());
        MiLog.i(TAG, "The prepare intent: " + intent);
        if (intent != null) {
            // Request code 0; the result comes back through onActivityResult.
            startActivityForResult(intent, 0);
        } else {
            // With consent already in place, the success path runs at once, just as if the consent
            // screen had returned RESULT_OK.
            onActivityResult(0, RESULT_OK, null);
        }

    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        MiLog.w(TAG, "onActivityResult request/result: " + request + "/" + result);
        // Request codes are not checked, so this handles both the prepare result and the direct
        // call from startVPN or handleUserConsentRequests.
        if ((result == RESULT_OK)) {
            vpnIntent = new Intent(this, MIVpnService.class);
            // Starting the service before binding keeps it running after onPause unbinds it.
            startService(vpnIntent);
            bindService(vpnIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
            // On the first bind vpnServiceMessenger is still null and this send is skipped; on
            // later binds it goes to the binder kept from the earlier connection. MSG_CONNECT
            // follows once onServiceConnected runs.
            sendBind();
        } else if (result != RESULT_CANCELED) {
            showMessage(null, getString(R.string.error_no_vpn_permission), true, MsgColorType.MCT_WARNING);
            // Any result other than OK or cancelled asks for consent again by calling startVPN.
            startVPN();
        } else {
            // the user cancelled the VPN permission dialog, so the tunnel is switched off
            showMessage(null, getString(R.string.error_no_vpn_permission), true, MsgColorType.MCT_WARNING);
            // Unchecking the switch fires its listener, which stores false and sends a disconnect.
            turnoffTunnelSwitch();
        }
    }

    /**
     * Only sends MSG_DISCONNECT; the service stays bound until onPause.
     */
    private void stopVPN() {
        MiLog.w(TAG, "VPN is stopped by user");

        sendDisconnect();
    }

    @SuppressWarnings("unused")
    public boolean areAppRestrictionsAvailable() {
        RestrictionsManager rmgr = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = rmgr.getApplicationRestrictions();

        // True only when a restriction bundle exists and holds at least one entry.
        return (appRestrictions != null && appRestrictions.size() > 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.appTunnelOnLayout:
                // Tapping the layout around the switch toggles it only while the switch is
                // enabled, and the toggle then runs the switch's listener.
                if (findViewById(R.id.appTunnelOn).isEnabled()) {
                    toggleTunnelSwitch();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // The config request is asynchronous (see getConfigFromService), and the settings
                // screen opens at once.
                getConfigFromService();
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MiLog.v(TAG, "onResume Called");
        // If the stored flag differs from the switch's current state, setChecked runs the switch
        // listener, which starts or stops the VPN.
        tunnelSwitchSC.setChecked(getEnableTunnel(getApplicationContext()));
        bindVPNService();
        // Runs after binding is requested, but still uses whatever config GlobalState holds right
        // now.
        updateVPNSwitchButton();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MiLog.v(TAG, "onPause Called");
        // Paired with bindVPNService in onResume, so the binding lives only while the activity is
        // in the foreground.
        unbindVPNService();
    }

    private void bindVPNService() {
        // getEnableTunnel defaults to true, so on a first run with nothing stored the service is
        // bound.
        boolean enableTunnel = getEnableTunnel(getApplicationContext());
        if (enableTunnel) {
            vpnIntent = new Intent(this, MIVpnService.class);
            bindService(vpnIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
            sendBind();
        } else {
            // With the tunnel switched off, no binding is made and the label shows the stopped
            // state.
            updateVPNStateInUI(Constants.STATE_STOPPED);
        }
    }

    private void unbindVPNService() {
        // Unbinds whenever bindService was called, connected or not yet.
        if (serviceBound) {
            // MSG_UNBIND is sent before unbinding, while the messenger can still reach the
            // service.
            sendUnbind();
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void alias(String alias) {
        // A null alias means no certificate was chosen in the KeyChain picker.
        if (alias != null) {
            GlobalState gs = (GlobalState) getApplication();
            if (gs.getVpnConfig().getClientCertificateCN() == null) {
                MiLog.w(TAG, "ClientCertificateCN is not configured ");
                // Without a configured CN no alias can be checked, so an error message is shown
                // and nothing is started.
                showMessage(null, R.string.client_certificate_not_configured, "", false, true);
            } else {

                // The chosen alias must equal the configured CN, ignoring case; on a match it is
                // saved in the config and startVPN runs the consent and bind steps again.
                if (alias.compareToIgnoreCase(gs.getVpnConfig().getClientCertificateCN()) == 0) {
                    gs.getVpnConfig().setAlias(alias);
                    MiLog.i(TAG, "alias = " + alias);
                    startVPN();
                } else {
                    MiLog.w(TAG, "User has selected incorrect certificate alias = " + alias);
                    showMessage(null, R.string.incorrect_certificate_selection,
                            gs.getVpnConfig().getClientCertificateCN(), false, true);
                }
            }
        } else {
            showMessage(null, getString(R.string.certNotSelected), false, MsgColorType.MCT_WARNING);
            MiLog.d(TAG, "User hit Disallow");
        }
    }

    /*----------  MESSAGE PASSING ------------*/
    /**
     * Request the config values from the service
     */
    public void getConfigFromService() {
        // This only sends the request. The config arrives later as MSG_GET_CONFIG and is stored in the
        // application state by MessageHandler, so SettingsActivity may open before the config
        // arrives.
        Message msg = Message.obtain(null, Constants.MSG_GET_CONFIG);
        try {
            // Each send method skips quietly while no binding has connected, and a
            // RemoteException, for example after the service process died, is only logged.
            if (vpnServiceMessenger != null) {
                vpnServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            MiLog.i(TAG, "Could not send message to VpnService");
        }
    }

    /**
     * Send message to VPN Service to disconnect
     */
    private void sendDisconnect() {
        Message msg = Message.obtain(null, Constants.MSG_DISCONNECT);
        try {
            if (vpnServiceMessenger != null) {
                vpnServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            MiLog.i(TAG, "Could not send message to VpnService");
        }
    }

    /**
     * Send message to VPN Service to bind
     */
    private void sendBind() {
        Message msg = Message.obtain(null, Constants.MSG_BIND);
        msg.replyTo = messenger;
        try {
            if (vpnServiceMessenger != null) {
                vpnServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            MiLog.i(TAG, "Could not send connect message to VpnService");
        }
    }

    /**
     * Send message to VPN Service to start connect
     */
    private void sendConnect() {
        Message msg = Message.obtain(null, Constants.MSG_CONNECT);
        msg.replyTo = messenger;
        try {
            if (vpnServiceMessenger != null) {
                vpnServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            MiLog.i(TAG, "Could not send connect message to VpnService");
        }
    }

    /**
     * Send message to VPN Service to unbind
     */
    private void sendUnbind() {
        Message msg = Message.obtain(null, Constants.MSG_UNBIND);
        msg.replyTo = messenger;
        try {
            if (vpnServiceMessenger != null) {
                vpnServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            MiLog.i(TAG, "Could not send connect message to VpnService");
        }
    }

    private void updateVPNStateInUI(final int state) {
        runOnUiThread(new Runnable() {
            public void run() {

                // Each state sets the connection list's visibility, and only getting-config,
                // started and stopped change the label. Connected, retrying and disconnected leave
                // the label as it was, and unknown codes change nothing.
                if (state == Constants.STATE_CONNECTED) {
                    connectionsView.setVisibility(TextView.VISIBLE);
                    MiLog.d(TAG, "UI Tunnel Connected");
                } else if (state == Constants.STATE_DISCONNECTED) {
                    connectionsView.setVisibility(TextView.INVISIBLE);
                    MiLog.d(TAG, "UI Tunnel Disconnected");
                } else if (state == Constants.STATE_RETRY) {
                    connectionsView.setVisibility(TextView.VISIBLE);
                    MiLog.d(TAG, "UI Tunnel 'Retrying'");
                } else if (state == Constants.STATE_GETING_CONF) {
                    connectionsView.setVisibility(TextView.VISIBLE);
                    tunnelStateTextView.setText(R.string.srv_msg_config);
                    MiLog.d(TAG, "UI Tunnel 'obtaining conf'");
                } else if (state == Constants.STATE_STARTED) {
                    connectionsView.setVisibility(TextView.VISIBLE);
                    tunnelStateTextView.setText(R.string.tunnel_state_started);
                    MiLog.d(TAG, "UI Tunnel Started");
                } else if (state == Constants.STATE_STOPPED) {
                    tunnelStateTextView.setText(R.string.tunnel_state_stopped);
                    connectionsView.setVisibility(TextView.INVISIBLE);
                    MiLog.d(TAG, "UI Tunnel Stopped");
                }
            }
        });
    }


    /**
     * Updates the status of VPN switch button based on summary of settings.
     * Invoked when activity is launched and whenever its resumed.
     */
    private void updateVPNSwitchButton() {
        GlobalState gs = (GlobalState) getApplication();
        SharedPreferences preferences = gs.getSharedPreferences(TUNNEL_STATE_PREFS, Context.MODE_PRIVATE);
        // Both cached flags default to false, so before any config has been seen the switch is
        // disabled and invisible.
        boolean hideSwitch = preferences.getBoolean(HIDE_SWITCH, false);
        boolean enableSwitch = preferences.getBoolean(ENABLE_SWITCH, false);
        // With a non-empty config, the cached values are brought in line with it and saved, so the
        // next launch starts from the latest config.
        if (gs.getVpnConfig() != null && !gs.getVpnConfig().isEmpty()) {
            if (hideSwitch != gs.getVpnConfig().isHideUserControl()) {
                hideSwitch = gs.getVpnConfig().isHideUserControl();
                preferences.edit().putBoolean(HIDE_SWITCH, hideSwitch).apply();
            }
            if (enableSwitch != gs.getVpnConfig().isEnableUserControl()) {
                enableSwitch = gs.getVpnConfig().isEnableUserControl();
                preferences.edit().putBoolean(ENABLE_SWITCH, enableSwitch).apply();
            }
        }
        // The switch's enabled state and visibility both follow enableSwitch.
        tunnelSwitchSC.setEnabled(enableSwitch);
        tunnelSwitchSC.setVisibility(enableSwitch ? View.VISIBLE : View.INVISIBLE);
    }

    private void toggleTunnelSwitch() {
        runOnUiThread(new Runnable() {
            public void run() {
                // toggle runs the switch's listener just like a tap does.
                tunnelSwitchSC.toggle();
            }
        });
    }

    private void turnoffTunnelSwitch() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Toggles only when the switch is checked, so this can turn the switch off but
                // never on.
                if (tunnelSwitchSC.isChecked()) {
                    toggleTunnelSwitch();
                }
            }
        });
    }

    public static void setEnableTunnel(Context context, boolean enableTunnel) {
        SharedPreferences preferences = context.getSharedPreferences(TUNNEL_STATE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(ENABLE_TUNNEL, enableTunnel);
        // commit writes the value before returning, unlike the apply calls in
        // updateVPNSwitchButton.
        editor.commit();
    }

    public static boolean getEnableTunnel(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TUNNEL_STATE_PREFS, Context.MODE_PRIVATE);
        return preferences.getBoolean(ENABLE_TUNNEL, true);
    }


    private void handleUserConsentRequests(final String actionName){
        final GlobalState gs = (GlobalState) getApplication();
        // Without a configured CN both consent requests are dropped and only an error is logged.
        if (gs.getVpnConfig().getClientCertificateCN() == null) {
            MiLog.e(TAG, "Client certificate is not configured");
        }
        else if (actionName.equalsIgnoreCase(Constants.USER_CERTIFICATE_CONSENT)) {
            // KeyChain.getPrivateKey must not be called on the main thread, so the lookup runs on
            // its own thread.
            new Thread("Cert Consent") {
                public void run() {
                    try {
                        // Checks whether the key under the configured CN is already usable; if it
                        // is, this method does nothing further.
                        KeyChain.getPrivateKey(gs, gs.getVpnConfig().getClientCertificateCN());
                    } catch (KeyChainException e) {
                        MiLog.e(TAG, "KeyChainException : " + e.getMessage());
                        // If the lookup fails, the system picker opens with the CN as the
                        // suggested alias, and the choice comes back through alias.
                        KeyChain.choosePrivateKeyAlias(MainActivity.this, MainActivity.this,
                                null, null, null, -1, gs.getVpnConfig().getClientCertificateCN());
                    } catch (IllegalStateException|InterruptedException e) {
                        MiLog.e(TAG, e.getMessage());
                    }
                }
            }.start();
        }
        else if (actionName.equalsIgnoreCase(Constants.USER_VPN_CONSENT)) {
            // Same consent flow as startVPN, but without clearing the notification or logging the
            // user action.
            Intent intent = VpnService.prepare(((GlobalState) getApplication()).getMiVpnContext());
            if (intent != null) {
                startActivityForResult(intent, 0);
            } else {
                onActivityResult(0, RESULT_OK, null);
            }
        }
    }
}
