/*
 * Robolectric tests of the settings screens and what they save or show: version and dates, the
 * notification level, the hidden logcat options, the profile viewer, log level and capture, the
 * log view, e-mailed logs, licences and notifications. Each test starts from AndroidHost.install.
 * Results are read back from GlobalState, MiLog statics and the USER_PREFS shared preferences.
 * Several of those statics outlive a test, so tests that change them set them back in finally
 * blocks.
 */
package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrero.centaur.android.host.AndroidHost;
import com.elrero.common.MiLog;
import com.elrero.common.utils.InstallInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private GlobalState app;

    @Before
    public void freshApp() {
        AndroidHost.install();
        app = (GlobalState) RuntimeEnvironment.getApplication();
    }

    /**
     * Built with setup, so the activity has been created and resumed before its views are looked
     * up.
     */
    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Parses through the managed-restrictions parser with just a server and a device id, giving a
     * config the viewer can display.
     */
    private static VpnConfiguration parsed(String server) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("Server", server);
        bundle.putString("DeviceUUID", "device-1");
        return new ConfigurationParserAFW().parseConfiguration(RuntimeEnvironment.getApplication(), bundle);
    }

    @Test
    public void settingsShowVersionAndSaveNotificationChoice() {
        SettingsActivity activity = settings();
        // The version must read '1.0 (1)'. Build and install dates are checked only for their
        // yyyy/MM/dd shape, since their values vary.
        assertEquals("1.0 (1)", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.appBuildDate)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d .*"));
        assertTrue(((TextView) activity.findViewById(R.id.appInstallDate)).getText().toString().matches("20\\d\\d/\\d\\d/\\d\\d .*"));

        activity.findViewById(R.id.NotificationMenu).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.menuErrors)).setChecked(true);
        // Pressing OK with the errors choice must store level 1 both in the live config and under
        // UI_NOTIFICATION_LVL; the -1 default would show that nothing was saved.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before results are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, app.getVpnConfig().getUINotificationLevel().intValue());
        assertEquals(1, app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).getInt("UI_NOTIFICATION_LVL", -1));

        // Six taps on the logo open the hidden logcat options dialog.
        for (int i = 0; i < 6; i++) {
            activity.findViewById(R.id.titleMILogo).performClick();
        }
        AlertDialog advanced = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) advanced.findViewById(R.id.logcat_params)).setText("-v brief");
        // OK keeps the typed logcat arguments in GlobalState.logcatParams.
        advanced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("-v brief", GlobalState.logcatParams);

        for (int i = 0; i < 6; i++) {
            activity.findViewById(R.id.titleMILogo).performClick();
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button, pressed after reopening the dialog, resets the logcat arguments to
        // '-v time *:W'.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("-v time *:W", GlobalState.logcatParams);
    }

    @Test
    public void profileViewerListsConfigOrAlertsWhenNone() throws Exception {
        SettingsActivity activity = settings();
        activity.findViewById(R.id.titleViewProfile).performClick();
        // With no config loaded, the viewer is refused with an alert and no activity is started.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once a config is set, the click starts ConfigurationViewer. Its intent is replayed into
        // a real activity to check that the list has groups.
        app.setVpnConfig(parsed("gw.example.com"));
        activity.findViewById(R.id.titleViewProfile).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ConfigurationViewer viewer = Robolectric.buildActivity(ConfigurationViewer.class, started).setup().get();
        ExpandableListView list = viewer.findViewById(R.id.conf_view);
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
    }

    @Test
    public void logLevelDialogSavesLevelTrafficUtcAndCapture() throws Exception {
        // Capture is allowed in the config first. The stale .pcap file made next is expected to be
        // removed by the clear-all option.
        app.getVpnConfig().setAllowCapture(true);
        File oldCapture = new File(InstallInfo.getStateDir(), "old.pcap");
        assertTrue(oldCapture.createNewFile());
        SettingsActivity activity = settings();
        activity.findViewById(R.id.logLevel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.log_level_verbose)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.traffic_log_spinner)).setSelection(2);
        ((CheckBox) dialog.findViewById(R.id.log_in_utc)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.capture_pcap)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.limitCapture)).setText("96");
        ((CheckBox) dialog.findViewById(R.id.clear_all_pcap)).setChecked(true);
        try {
            // The choices set above are verbose, traffic spinner index 2, local time, capture on
            // with a 96-byte snapshot length, and clear all old captures. Saving must apply each
            // one.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();

            assertEquals(MiLog.VERBOSE, MiLog.getLogLevel());
            assertEquals(MiLog.TV_ALL, MiLog.logTraffic);
            assertFalse(MiLog.logInUTC);
            assertEquals(96, GlobalState.getCaptureSnapshotLength());
            assertFalse(oldCapture.exists());
            // Verbose is stored as 2 under DEBUG_LOG_LVL.
            assertEquals(2, app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).getInt("DEBUG_LOG_LVL", -1));
            // The marker line adds ' with traffic capture' to the level's name when capture is on.
            assertEquals(app.getString(R.string.log_level_verbose) + " with traffic capture",
                    ((TextView) activity.findViewById(R.id.titleDebugLogMarker)).getText().toString());
        } finally {
            // Capture, traffic logging and UTC are static and would carry into later tests, so
            // they are restored even when an assertion fails.
            GlobalState.setTrafficCaptureOn(false);
            MiLog.logTraffic = MiLog.TV_OFF;
            MiLog.logInUTC = true;
        }
    }

    @Test
    public void logViewShowsTheLogAndNetStats() {
        // Written through MiLog before the screen opens, so the app's own log view must contain
        // it.
        MiLog.i("ScreensTest", "a line for the log view");
        settings().findViewById(R.id.titleViewLogs).performClick();
        LogViewActivity logs = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        TextView text = logs.findViewById(R.id.logTextView);
        assertTrue(text.getText().toString().contains("a line for the log view"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.Menu menu = ((android.widget.Toolbar) logs.findViewById(R.id.toolbar_actionbar)).getMenu();
        // The system-log item stays hidden until logViewLogcat is set and the menu rebuilt. The
        // flag is cleared right after, so later tests start with it off, while the rebuilt menu
        // keeps the item.
        assertFalse(menu.findItem(R.id.log_view_system).isVisible());
        GlobalState.logViewLogcat = true;
        logs.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GlobalState.logViewLogcat = false;
        assertTrue(menu.findItem(R.id.log_view_system).isVisible());
        Log.w("ScreensTest", "a system log warning");
        Log.d("ScreensTest", "a system log debug line");
        // Only the warning is expected in the system log view; the debug line must be left out.
        shadowOf(logs).clickMenuItem(R.id.log_view_system);
        assertTrue(text.getText().toString().contains("W/ScreensTest: a system log warning"));
        assertFalse(text.getText().toString().contains("a system log debug line"));

        // a network that went away after the list was taken has no link properties left
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setLinkProperties(cm.getAllNetworks()[0], null);
        // Net stats must still print their header when one network's link properties are null.
        shadowOf(logs).clickMenuItem(R.id.log_netstats);
        assertTrue(text.getText().toString().contains("*** Network Stats ***"));
    }

    @Test
    public void emailLogsAsksForStorageThenSendsZipsServedByFileProvider() throws Exception {
        MiLog.i("ScreensTest", "a line for the email");
        Log.e("ScreensTest", "a system log line for the email");
        // Sets what the e-mail should carry: one MiLog line, one system error line, logcat
        // inclusion and a fresh capture file.
        GlobalState.logIncludeInEmail = true;
        GlobalState.setTrafficCaptureOn(true);
        MiLog.createPCAPFile();
        File storage = android.os.Environment.getExternalStorageDirectory();
        // A user's own file in shared storage, checked at the end to show the e-mail step neither
        // removes it nor leaves files of its own there.
        File usersZip = new File(storage, "holiday.zip");
        assertTrue(usersZip.createNewFile());
        SettingsActivity activity = settings();
        activity.findViewById(R.id.emailLogs).performClick();
        // The click asks for storage permission first. The activity it queued for a result is
        // taken off the queue, so the later read gets the chooser.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivityForResult();

        // A denial shows a toast and sends nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.error_no_external_storage_permission), ShadowToast.getTextOfLatestToast());

        // Granting the permission and registering a mail app for ACTION_SEND_MULTIPLE of
        // text/plain lets the retry build the chooser.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), mailApp);
        // The capture and e-mail inclusion flags are restored even if the send throws.
        try {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        } finally {
            GlobalState.setTrafficCaptureOn(false);
            GlobalState.logIncludeInEmail = false;
        }
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size()); // the logs, then the capture
        Map<String, String> entries = new HashMap<>();
        for (Uri uri : uris) {
            // Each attachment must be a content URI that opens through the content resolver as a
            // zip and adds at least one entry. Entries from both zips are merged by name.
            assertEquals("content", uri.getScheme());
            try (InputStream in = app.getContentResolver().openInputStream(uri);
                 ZipInputStream zip = new ZipInputStream(in)) {
                int before = entries.size();
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    entries.put(entry.getName(), new String(zip.readAllBytes()));
                }
                assertTrue(entries.size() > before);
            }
        }
        // logcat.log must hold the system error line logged at the start of the test.
        assertTrue(entries.get("logcat.log").contains("E/ScreensTest: a system log line for the email"));
        // the logs stay in the app's own folder, and the user's files in shared storage stay too
        assertEquals(Arrays.asList("holiday.zip"), Arrays.asList(storage.list()));
    }

    @Test
    public void licensesOpenInWebViewer() {
        SettingsActivity activity = settings();
        activity.findViewById(R.id.openSourceLicenses).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, started).setup().get();
        // The licences load from the packaged asset. The title is taken from the action bar, or
        // from the toolbar when the screen has no action bar.
        assertEquals("file:///android_asset/license.html", shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.titleLicense), viewer.getActionBar() == null
                ? ((android.widget.Toolbar) viewer.findViewById(R.id.toolbar_actionbar)).getTitle() : viewer.getActionBar().getTitle());
    }

    @Test
    public void notificationsFollowLevelAndOpenMainScreen() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At level 1 a connected event posts nothing, while a connection error posts one. At level
        // 0 the same error leaves no notification shown.
        MINotification.notify(1, MINotification.NTSTATES.NT_CONNECTED, app, "", false);
        assertEquals(0, shadowOf(manager).size());
        MINotification.notify(1, MINotification.NTSTATES.NT_CONNECTION_ERROR, app, "refused", false);
        assertEquals(1, shadowOf(manager).size());
        MINotification.notify(0, MINotification.NTSTATES.NT_CONNECTION_ERROR, app, "refused", false);
        assertEquals(0, shadowOf(manager).size());

        // Level 2 shows connected events too, and tapping the notification opens MainActivity.
        MINotification.notify(2, MINotification.NTSTATES.NT_CONNECTED, app, "", false);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_connected), shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
