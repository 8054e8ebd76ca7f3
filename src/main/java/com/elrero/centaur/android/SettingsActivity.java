/*
 * Runs the settings screen of a tunnel client. It shows version, build and install dates, and
 * summaries of the notification and log levels. It opens dialogs that edit those levels, traffic
 * capture and logcat options. Each dialog writes to the GlobalState configuration or to static
 * fields on GlobalState and MiLog, saves with saveUserPrefs, and refreshes its summary label.
 * Sending logs collects rolled log files, an optional logcat dump and capture files, zips them
 * into the cache folder and offers them to a send-multiple chooser. When storage permission is
 * missing, the send waits until onRequestPermissionsResult calls it again.
 */
package com.elrero.centaur.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elrero.common.MiLog;
import com.elrero.common.utils.InstallInfo;
import com.elrero.common.utils.UtilHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Settings rows are dispatched through onClick by view id. The navigation arrow uses its own
 * listener.
 */
public class SettingsActivity extends MIActivity implements View.OnClickListener {
    /**
     * Asset URL that WebViewer loads in showOpenSourceLicense.
     */
    private static final String OPEN_SOURCE_LICENSE_PATH = "file:///android_asset/license.html";

    private static final String TAG = "MIVPNSettings";

    private Toolbar mToolbar;

    /**
     * Counts down the logo taps still needed before the hidden advanced dialog opens. It starts at
     * NUMBER_OF_TAPS and is reset to it each time the dialog opens.
     */
    private int advancedSettings = NUMBER_OF_TAPS;
    private static final int NUMBER_OF_TAPS = 6;

    private Menu menu;

    /**
     * Appended to the install package name to form the FileProvider authority, so package "a.b"
     * gives "a.b.fileprovider". FileProvider needs this authority to match a provider declared for
     * the app.
     */
    private static final String FILE_PROVIDER_URI_AUTHORITY = ".fileprovider";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(R.string.settings_toolbar_text);
        // The two-argument getDrawable with a null theme needs API 21 or later.
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_18dp, null));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow behaves exactly like the system back button.
                onBackPressed();
            }
        });

        // These fill the three summary areas from current state. The two level summaries call
        // gs.getVpnConfig() directly, so the configuration must exist when the screen is created.
        displayAppVersion();
        displayNotification();
        displayLevelDialog();
    }

    @Override
    public void onClick(View v) {
        GlobalState gs = (GlobalState) getApplication();
        Intent i;
        // Any exception from a row action is logged and reported, so a failing row does not close
        // the screen.
        try {
            switch (v.getId()) {
                case (R.id.titleMILogo):
                    // The guard keeps the counter from going below zero. Taps one to five take it
                    // from 6 down to 1, and the sixth reaches 0, shows the toast, restores 6 and
                    // opens the advanced dialog.
                    if (advancedSettings > 0) {
                        advancedSettings--;
                    }
                    if (advancedSettings == 0) {
                        Toast.makeText(this, "advanced settings", Toast.LENGTH_SHORT).show();
                        advancedSettings = NUMBER_OF_TAPS;
                        showAdvancedDialog();
                    }
                    break;

                case (R.id.NotificationMenu):
                    showNotificationDialog();
                    break;

                case (R.id.logLevel):
                    showLogLevelDialog();
                    break;

                case (R.id.titleViewProfile):

                    // The profile viewer opens only when a configuration exists and is not empty;
                    // otherwise an alert explains that the tunnel has not started.
                    if (gs.getVpnConfig() == null || gs.getVpnConfig().isEmpty()) {
                        UtilHelper.alertDialog(this, "Tunnel", "Tunnel is not started yet.");
                    } else {
                        i = new Intent(this, ConfigurationViewer.class);
                        startActivity(i);
                    }
                    break;

                case (R.id.titleViewLogs):
                    i = new Intent(this, LogViewActivity.class);
                    startActivity(i);
                    break;

                case (R.id.emailLogs):
                    // This may only ask for storage permission and return; the grant callback then
                    // calls emailLogs again.
                    emailLogs();
                    break;

                case (R.id.openSourceLicenses):
                    showOpenSourceLicense();
                    break;
            }
        } catch (Exception e) {
            MiLog.e(TAG, "Settings onClick: " + e.getMessage());
            MiLog.reportException(TAG, e);
        }
    }

    /**
     * Request code passed by emailLogs and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission is granted, continue sending the logs.
                emailLogs();
            } else {
                // Tell the user that the feature is unavailable without the permission.
                Toast.makeText(this, R.string.error_no_external_storage_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void displayAppVersion() {
        final TextView versionText = (TextView) findViewById(R.id.appVersion);
        // The three values come from static GlobalState getters and are shown as returned.
        versionText.setText(GlobalState.getVersion());

        final TextView buildDateText = (TextView) findViewById(R.id.appBuildDate);
        buildDateText.setText(GlobalState.getBuildDate());

        final TextView installDateText = (TextView) findViewById(R.id.appInstallDate);
        installDateText.setText(GlobalState.getInstallDate());
	}

	/**
	 * Writes the notification summary label. DEFAULT and NEVER both show the off text, and an
	 * unknown level keeps the off text set before the switch.
	 */
	private void displayNotification() {
		GlobalState gs = (GlobalState) getApplication();

		int id = R.string.notification_selection_off;
		int value = gs.getVpnConfig().getUINotificationLevel();
		switch (value) {
		case VpnConfiguration.UI_NOTIFICATION_DEFAULT:
		case VpnConfiguration.UI_NOTIFICATION_NEVER:
			id = R.string.notification_selection_off;
			break;
		case VpnConfiguration.UI_NOTIFICATION_ERRORS_ONLY:
			id = R.string.notification_selection_errors;
			break;
		case VpnConfiguration.UI_NOTIFICATION_ALL:
			id = R.string.menu_notifications_all;
			break;
		}

		String notificationTitle = getString(id);
		TextView tv = (TextView) findViewById(R.id.titleNotificationMark);
		// update the notification level
		if (tv != null) {
			tv.setText(notificationTitle);
		}
	}

	/**
	 * Opens the notification dialog with the current level preselected. DEFAULT preselects the
	 * errors-only button. For any other unlisted value id stays 0, and the null check below
	 * handles a lookup that finds no button.
	 */
	protected void showNotificationDialog() {
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		final View promptView = layoutInflater.inflate(R.layout.notification_dialog, null);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptView);

		final GlobalState gs = (GlobalState) getApplication();

		int id = 0;
		final int checkId = gs.getVpnConfig().getUINotificationLevel();
		switch (checkId) {
		case VpnConfiguration.UI_NOTIFICATION_NEVER:
			id = R.id.menuOff;
			break;
		case VpnConfiguration.UI_NOTIFICATION_ERRORS_ONLY:
		case VpnConfiguration.UI_NOTIFICATION_DEFAULT:
			id = R.id.menuErrors;
			break;
		case VpnConfiguration.UI_NOTIFICATION_ALL:
			id = R.id.menuAll;
			break;
		}

		RadioButton rb = (RadioButton) promptView.findViewById(id);
		if (rb != null) {
			rb.setChecked(true);
		}

		CheckBox cb = (CheckBox) promptView.findViewById(R.id.uiToast);
		if (cb != null) {
			// The toast checkbox mirrors the configuration's UI toast flag.
			cb.setChecked(gs.getVpnConfig().getUIToast());
		}

		// setup a dialog window
		alertDialogBuilder.setCancelable(false)
				.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
					// If no radio button is checked, state stays NEVER. Choosing off or
					// errors-only also clears the notification currently shown. The level and
					// toast flag are then saved, and the summary label is redrawn from the saved
					// value.
					public void onClick(DialogInterface dialog, int id) {
						int state = VpnConfiguration.UI_NOTIFICATION_NEVER;

						if (((RadioButton) promptView.findViewById(R.id.menuOff)).isChecked()) {
							state = VpnConfiguration.UI_NOTIFICATION_NEVER;
							MINotification.clear(getApplicationContext());
						} else if (((RadioButton) promptView.findViewById(R.id.menuErrors)).isChecked()) {
							state = VpnConfiguration.UI_NOTIFICATION_ERRORS_ONLY;
							MINotification.clear(getApplicationContext());
						} else if (((RadioButton) promptView.findViewById(R.id.menuAll)).isChecked()) {
							state = VpnConfiguration.UI_NOTIFICATION_ALL;
						}
						gs.getVpnConfig().setUINotificationLevel(state);

						gs.getVpnConfig().setUIToast(((CheckBox) promptView.findViewById(R.id.uiToast)).isChecked());

						gs.saveUserPrefs();
						displayNotification();
					}
				}).setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
					// Cancel leaves the configuration untouched. The builder is not cancelable, so
					// this button or OK is the only way out.
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create an alert dialog
		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Writes the log level summary label rather than opening a dialog. For example, DEBUG with
	 * capture on reads as the debug text plus " with traffic capture". An unknown level keeps the
	 * default text.
	 */
	private void displayLevelDialog() {
		GlobalState gs = (GlobalState) getApplication();

		int id = R.string.log_level_default;
		final int checkId = gs.getVpnConfig().getDebugLog();
		switch (checkId) {
		case VpnConfiguration.DEBUG_LVL_DEFAULT:
			id = R.string.log_level_default;
			break;
		case VpnConfiguration.DEBUG_LVL_ERROR:
			id = R.string.log_level_error;
			break;
		case VpnConfiguration.DEBUG_LVL_VERBOSE:
			id = R.string.log_level_verbose;
			break;
		case VpnConfiguration.DEBUG_LVL_INFO:
			id = R.string.log_level_info;
			break;
		case VpnConfiguration.DEBUG_LVL_DEBUG:
			id = R.string.log_level_debug;
			break;
		}

		String logLevelTitle = getString(id);
		if (GlobalState.isTrafficCaptureOn()) {
			logLevelTitle += " with traffic capture";
		}

		TextView tv = (TextView) findViewById(R.id.titleDebugLogMarker);
		// update the log level
		if (tv != null) {
			tv.setText(logLevelTitle);
		}
	}

	/**
	 * Opens the log level dialog. DEFAULT and any unlisted level preselect the default button. The
	 * dialog also holds the traffic log spinner, the UTC checkbox and the capture controls.
	 */
	protected void showLogLevelDialog() {
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		final View promptView = layoutInflater.inflate(R.layout.log_level_dialog, null);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptView);

		final GlobalState gs = (GlobalState) getApplication();
		int id = R.id.log_level_default;
		final int checkId = gs.getVpnConfig().getDebugLog();

		switch (checkId) {
		case VpnConfiguration.DEBUG_LVL_ERROR:
			id = R.id.log_level_error;
			break;
		case VpnConfiguration.DEBUG_LVL_VERBOSE:
			id = R.id.log_level_verbose;
			break;
		case VpnConfiguration.DEBUG_LVL_INFO:
			id = R.id.log_level_info;
			break;
		case VpnConfiguration.DEBUG_LVL_DEBUG:
			id = R.id.log_level_debug;
			break;
		default:
			break;
		}

		RadioButton rb = (RadioButton) promptView.findViewById(id);
		if (rb != null) {
			rb.setChecked(true);
		}

		final TextView tvTrafficLog = (TextView) promptView.findViewById(R.id.TrafficLogLabel);
		final Spinner spTrafficLog = (Spinner) promptView.findViewById(R.id.traffic_log_spinner);
        if (spTrafficLog != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.traffic_log_options,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spTrafficLog.setAdapter(adapter);
            // The spinner position is used directly as the MiLog traffic value, and the OK handler
            // reads the position back. The order of traffic_log_options must therefore match
            // MiLog's traffic constants.
            spTrafficLog.setSelection(MiLog.logTraffic);

            // if the log level is verbose, the spinner is enabled
            spTrafficLog.setEnabled(id == R.id.log_level_verbose);
            tvTrafficLog.setEnabled(id == R.id.log_level_verbose);
            spTrafficLog.setVisibility(id == R.id.log_level_verbose? View.VISIBLE: View.GONE);
            tvTrafficLog.setVisibility(id == R.id.log_level_verbose? View.VISIBLE: View.GONE);
		}

		RadioButton rbVerbose = (RadioButton) promptView.findViewById(R.id.log_level_verbose);
		// Shows or hides the traffic controls as the verbose button is checked or unchecked while
		// the dialog is open.
		rbVerbose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				spTrafficLog.setEnabled(isChecked);
				tvTrafficLog.setEnabled(isChecked);
				spTrafficLog.setVisibility(isChecked? View.VISIBLE: View.GONE);
				tvTrafficLog.setVisibility(isChecked? View.VISIBLE: View.GONE);
			}
		});

		CheckBox rbUTC = (CheckBox) promptView.findViewById(R.id.log_in_utc);
		if (rbUTC != null) {
			// Reflects whether MiLog currently stamps log lines in UTC.
			rbUTC.setChecked(MiLog.logInUTC);
		}

		/**
		 * capture PCAP logs activity
		 */
		final CheckBox checkBoxPCAP = (CheckBox) promptView.findViewById(R.id.capture_pcap);
		final EditText etLimitCapture = (EditText) promptView.findViewById(R.id.limitCapture);
		final TextView tvLimitCapture = (TextView) promptView.findViewById(R.id.limitCaptureLabel);
		final TextView tvCaptureLabel = (TextView) promptView.findViewById(R.id.CaptureLabel);
		final CheckBox cbClearAll = (CheckBox) promptView.findViewById(R.id.clear_all_pcap);

		// When capture is not allowed, every capture control is disabled and removed from the
		// layout. The OK handler checks the same flag before reading the capture box and limit.
		if (!gs.getVpnConfig().getAllowCapture()) {
			MiLog.i(TAG, "not allowed");
			// disable the capture checkBox if not allowed
			checkBoxPCAP.setEnabled(false);
			tvLimitCapture.setEnabled(false);
			etLimitCapture.setEnabled(false);
			tvCaptureLabel.setEnabled(false);
			cbClearAll.setEnabled(false);

			checkBoxPCAP.setVisibility(View.GONE);
			tvLimitCapture.setVisibility(View.GONE);
			etLimitCapture.setVisibility(View.GONE);
			tvCaptureLabel.setVisibility(View.GONE);
			cbClearAll.setVisibility(View.GONE);

		} else {
			MiLog.i(TAG, "capture allowed");
			// allow the capture logic
			checkBoxPCAP.setChecked(GlobalState.isTrafficCaptureOn());
			// The snapshot length is shown as decimal text so the OK handler can parse it back.
			etLimitCapture.setText(Integer.toString(GlobalState.getCaptureSnapshotLength()));
		}

		// setup a dialog window
		alertDialogBuilder.setCancelable(false)
				.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
					// Radio buttons are tested in a fixed order, and if none is checked the level
					// stays DEFAULT.
					public void onClick(DialogInterface dialog, int id) {
						try {
							int state = VpnConfiguration.DEBUG_LVL_DEFAULT;

							if (((RadioButton) promptView.findViewById(R.id.log_level_default)).isChecked()) {
								state = VpnConfiguration.DEBUG_LVL_DEFAULT;
							} else if (((RadioButton) promptView.findViewById(R.id.log_level_info)).isChecked()) {
								state = VpnConfiguration.DEBUG_LVL_INFO;
							} else if (((RadioButton) promptView.findViewById(R.id.log_level_verbose)).isChecked()) {
								state = VpnConfiguration.DEBUG_LVL_VERBOSE;
							} else if (((RadioButton) promptView.findViewById(R.id.log_level_error)).isChecked()) {
								state = VpnConfiguration.DEBUG_LVL_ERROR;
							} else if (((RadioButton) promptView.findViewById(R.id.log_level_debug)).isChecked()) {
								state = VpnConfiguration.DEBUG_LVL_DEBUG;
							}
							gs.getVpnConfig().setDebugLog(state);
							// DEFAULT maps to MiLog.INFO; every other level is passed to MiLog
							// unchanged.
							MiLog.setLogLevel(state == VpnConfiguration.DEBUG_LVL_DEFAULT ? MiLog.INFO : state);
							/* for verbose, also log logcat */
							if (state == VpnConfiguration.DEBUG_LVL_VERBOSE) {
								// Choosing verbose turns on logcat mirroring and logcat in the
								// email. Picking another level does not turn them off; only the
								// advanced dialog does.
								GlobalState.logIncludeInEmail = true;
								GlobalState.logToLogcat = true;
								MiLog.v(TAG, "debug level is verbose, include logcat in email");
                            }

							final Spinner spTrafficLog = (Spinner) promptView.findViewById(R.id.traffic_log_spinner);
							if (spTrafficLog != null) {
								if (state == VpnConfiguration.DEBUG_LVL_DEFAULT) {
									// At DEFAULT the traffic level comes from the configuration
									// string: "ALL" or "MIN" in any case pick TV_ALL or TV_MIN,
									// and anything else, including null, gives TV_OFF.
									// GlobalState.logTraffic is updated only in the other branch.
									MiLog.logTraffic = "ALL".equalsIgnoreCase(gs.getVpnConfig().getTrafficVerboseLog())? MiLog.TV_ALL:
											("MIN".equalsIgnoreCase(gs.getVpnConfig().getTrafficVerboseLog())? MiLog.TV_MIN: MiLog.TV_OFF);
								} else {
									MiLog.logTraffic = spTrafficLog.getSelectedItemPosition();
									GlobalState.logTraffic = MiLog.logTraffic;
								}
							}

							CheckBox rbUTC = (CheckBox) promptView.findViewById(R.id.log_in_utc);
							if (rbUTC != null) {
								GlobalState.logInUTC = rbUTC.isChecked();
								MiLog.logInUTC = GlobalState.logInUTC;
							}

							CheckBox cbClearAll = (CheckBox) promptView.findViewById(R.id.clear_all_pcap);
							if (cbClearAll.isChecked()) {
								// Old capture files are deleted before the new capture settings
								// are applied.
								cleanOldPcapFile();
							}
							if (gs.getVpnConfig().getAllowCapture()) {
								final CheckBox checkBox = (CheckBox) promptView.findViewById(R.id.capture_pcap);
								if (checkBox != null) {
									GlobalState.setTrafficCaptureOn(checkBox.isChecked());
								}
								final EditText et = (EditText) promptView.findViewById(R.id.limitCapture);
								if (et != null) {
									// an empty or out of range limit keeps the current one
									int newVal = GlobalState.getCaptureSnapshotLength();
									try {
										// Integer.valueOf also rejects values beyond int range, so
										// those keep the current limit as well.
										newVal = Integer.valueOf(et.getText().toString());
									} catch (NumberFormatException nfe) {
										MiLog.w(TAG, "capture limit '" + et.getText() + "' is not a number");
									}
									// A new limit starts a new capture file only while capture is
									// on. For example, 1500 changed to 2000 creates a file, and
									// re-entering 1500 does nothing.
									if (newVal != GlobalState.getCaptureSnapshotLength()) {
										GlobalState.setCaptureSnapshotLength(newVal);
										// it will create a new capture file
										if (GlobalState.isTrafficCaptureOn()) {
											MiLog.createPCAPFile();
										}
									}
								}
							}

							// Saving comes before the summary refresh. An exception part way
							// through leaves the earlier field assignments in memory without a
							// save.
							gs.saveUserPrefs();
							displayLevelDialog();
						} catch (Exception e) {
							MiLog.e(TAG, "OnClick : " + e.getMessage());
						}
					}
				}).setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create an alert dialog
		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();
    }

    /**
     * Name parts for attachment zips, such as "mi_log_<timestamp>.zip" and
     * "mi_pcap_<timestamp>.1.zip". cleanOldEmailZip deletes files matching these prefixes and this
     * suffix.
     */
    private static final String STARTEMAILZIP = "mi_log_";
    private static final String STARTPCAPZIP = "mi_pcap_";
    private static final String ENDEMAILZIP = ".zip";
    private static final String DATEFORMAT = "yyyy_MM_dd_HH_mm_ss";

	/**
	 * Builds a send-multiple intent carrying a zip of the rolled logs, plus one zip per capture
	 * file. Without write-storage permission it only requests it and returns.
	 */
	private void emailLogs() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			return;
		}

		Intent i = null;

		try {
			// dump out the net stats to the log
			String text = NetStats.print(getApplicationContext());
			// The network stats are logged first so they end up inside the zipped log.
			MiLog.f(TAG, text);

			GlobalState gs = (GlobalState) getApplication();
			i = new Intent(Intent.ACTION_SEND_MULTIPLE);

			i.setType("text/plain");
			String[] emailRecipient = new String[1];
			String recipient = gs.getVpnConfig().getDebugInfoRecipient();
			if (recipient == null) {
				// A null recipient becomes an empty string, so EXTRA_EMAIL always holds exactly
				// one element.
				emailRecipient[0] = "";
			} else {
				emailRecipient[0] = recipient;
			}

			i.putExtra(Intent.EXTRA_EMAIL, emailRecipient);
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_line));
			ArrayList<String> body = new ArrayList<String>();
			body.add(getString(R.string.email_body));
			i.putExtra(Intent.EXTRA_TEXT, body);
			// The read grant lets the receiving app open the content URIs attached below.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

			// get all the rolled debug log files
			ArrayList<String> fileList = MiLog.getLogFilePaths(true,
					gs.getVpnConfig().getDefaultMaxNumLogs(), MiLog.MI_DEFAULT_LOG_FILE_NAME, MiLog.MI_DEFAULT_LOG_FILE_EXT);

			// the app's own cache folder: from N the FileProvider grants the mail app its files, before
			// N the mail app reads the app's external cache folder
			File extDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getCacheDir() : getExternalCacheDir();

			// Get rid of old zip files
			cleanOldEmailZip(extDir);

			if (GlobalState.logIncludeInEmail) {
				// also attach the logcat log in the attachment if it is on
				String logcat = extDir.getAbsolutePath() + File.separator + "logcat.log";
				// The logcat dump is attached only when saveLogCat reports success.
				if (NetStats.saveLogCat(logcat, gs)) {
					// attach the logcat file
					fileList.add(logcat);
				}
			}

			// generate the log file
			CharSequence date = DateFormat.format(DATEFORMAT, new Date().getTime());
			String logzip = extDir.getAbsolutePath() + File.separator + STARTEMAILZIP
					+ date + ENDEMAILZIP;
			// The zip is written in overwrite mode, so a second send in the same second replaces
			// the first zip.
			zip(fileList, logzip);
			// add the attachment
			File file = new File(logzip);
			Uri newUri = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				newUri = FileProvider.getUriForFile(this, GlobalState.getInstallPackageName() + FILE_PROVIDER_URI_AUTHORITY, file);
			} else {
				newUri = Uri.fromFile(file);
			}

			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(newUri);

			// The clip data lists every attachment so the read-grant flag covers each URI. It is
			// set on the intent from N onward.
			ClipData clip = ClipData.newUri(getContentResolver(), "logzip", newUri);
			MiLog.i(TAG, "attaching " + newUri.toString());

			// if the traffic capture is on then send the pcap file as well
			ArrayList<String> pcapList = new ArrayList<>();
			// When capture is off the list stays empty and the loop below adds nothing.
			if (GlobalState.isTrafficCaptureOn()) {
				// get all the rolled pcap files
				pcapList = MiLog.getLogFilePaths(true, gs.getVpnConfig().getDefaultMaxNumPcaps(),
						MiLog.MI_DEFAULT_PCAP_FILE_NAME, MiLog.MI_DEFAULT_PCAP_FILE_EXT);
            }
            // now zip each pcap file
            logzip = extDir.getAbsolutePath() + File.separator + STARTPCAPZIP + date;
            int zipIndex = 0;
            for (String fileName : pcapList) {
                zipIndex++;
                // Each capture file gets its own numbered zip, starting at 1.
                String zipname = logzip + "." + zipIndex + ".zip";
                MiLog.i(TAG, "pcap file " + zipname);
                ArrayList<String> pFile = new ArrayList<>();
				pFile.add(fileName);
				zip(pFile, zipname);
				// add the attachment
				file = new File(zipname);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					newUri = FileProvider.getUriForFile(this, GlobalState.getInstallPackageName() + FILE_PROVIDER_URI_AUTHORITY, file);
				} else {
					newUri = Uri.fromFile(file);
				}

				uris.add(newUri);
				clip.addItem(new ClipData.Item(newUri));

				MiLog.i(TAG, "attaching " + newUri.toString());
			}

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.setClipData(clip);
            }
            i.putExtra(Intent.EXTRA_STREAM, uris);

			// When no app can handle the intent, only a log line is written and nothing is shown
			// to the user.
			if (getPackageManager().resolveActivity(i, 0) != null) {
				startActivityForResult(Intent.createChooser(i, getString(R.string.email_chooser_title)),
                        SEND_LOG_CODE);
			} else {
				MiLog.i(TAG, "Email provider was not found");
			}
		} catch (ActivityNotFoundException e) {
			MiLog.e(TAG, "error creating email : " + e.getMessage());
		} catch (IOException e) {
			MiLog.e(TAG, "error creating email : " + e.getMessage());
		}
    }

    private static final String OPEN_SOURCE_LICENSE_TITLE = "title";
	private static final int SEND_LOG_CODE = 1235;

	/**
	 * WebViewer receives the asset path and the license title under the "title" key.
	 */
	private void showOpenSourceLicense() {
		// open the license file
		Intent i = new Intent(this, WebViewer.class);
		i.putExtra(WebViewer.EXTRA_PATH, OPEN_SOURCE_LICENSE_PATH);
		i.putExtra(OPEN_SOURCE_LICENSE_TITLE, getResources().getString(R.string.titleLicense));
		startActivity(i);
    }

    /**
     * 4000 bytes, used both for the read chunk in zip and for the input buffer.
     */
    private static final int BUFFER_SIZE = 4 * 1000;

	/**
	 * Deletes plain files in the state directory whose lowercased name ends with the capture
	 * extension; directories are skipped. Because the name is lowercased, the extension constant
	 * must be lowercase to match anything.
	 */
	public static void cleanOldPcapFile() {
		MiLog.i(TAG, "cleaning pcap files...");
		File stDir = InstallInfo.getStateDir();

		FilenameFilter textFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				String lowercaseName = name.toLowerCase();
				MiLog.d(TAG, "file: " + lowercaseName);
				return lowercaseName.endsWith(MiLog.MI_DEFAULT_PCAP_FILE_EXT);
			}
		};

		File[] files = stDir.listFiles(textFilter);
		for (File file : files) {
			if (!file.isDirectory()) {
				MiLog.d(TAG, "cleaning old file:" + file.getAbsolutePath());
				file.delete();
			}
		}
	}

	/**
	 * Deletes attachment zips in the given folder. The prefix test is case-sensitive and the
	 * ".zip" test is not.
	 */
	private void cleanOldEmailZip(File stDir) {

		FilenameFilter textFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				String lowercaseName = name.toLowerCase();
				return (name.startsWith(STARTEMAILZIP) || name.startsWith(STARTPCAPZIP)) && lowercaseName.endsWith(ENDEMAILZIP);
			}
		};

		File[] files = stDir.listFiles(textFilter);
		for (File file : files) {
			if (!file.isDirectory()) {
				MiLog.d(TAG, "cleaning old file:" + file.getAbsolutePath());
				file.delete();
			}
		}
	}

	/**
	 * Writes each path as one entry into a new zip, replacing any file already at zipFileName. An
	 * empty list gives an empty archive.
	 */
	private void zip(ArrayList<String> filePaths, String zipFileName) throws IOException {
		BufferedInputStream origin = null;
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName, false)));
		try {
			byte data[] = new byte[BUFFER_SIZE];
			for (String filePath : filePaths) {
				FileInputStream fi = new FileInputStream(filePath);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);
				try {
					// The entry name is the text after the last "/", so "/x/y/mi.log" becomes
					// "mi.log". ZipOutputStream rejects two inputs with the same base name with a
					// ZipException.
					ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					// Each input is closed after its entry, even when copying fails.
					origin.close();
				}
			}
		} finally {
			// Closing the output writes the archive's central directory; without it the zip is
			// unreadable.
			out.close();
		}
	}

	/**
	 * Opens the hidden logcat options dialog. OK copies each checkbox and the parameter text into
	 * GlobalState and saves. Reset calls gs.resetPrefs straight away, with no confirmation.
	 */
	protected void showAdvancedDialog() {
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		final View promptView = layoutInflater.inflate(R.layout.adv_settings, null);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptView);

		final GlobalState gs = (GlobalState) getApplication();

		CheckBox rb = (CheckBox) promptView.findViewById(R.id.log_to_logcat);
		if (rb != null) {
			rb.setChecked(GlobalState.logToLogcat);
		}

		rb = (CheckBox) promptView.findViewById(R.id.log_show_logcat);
		if (rb != null) {
			rb.setChecked(GlobalState.logViewLogcat);
		}

		rb = (CheckBox) promptView.findViewById(R.id.log_include_logcat);
		if (rb != null) {
			rb.setChecked(GlobalState.logIncludeInEmail);
		}

		EditText et = (EditText) promptView.findViewById(R.id.logcat_params);
		et.setText(GlobalState.logcatParams);

		// setup a dialog window
		alertDialogBuilder.setCancelable(false)
				.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						CheckBox rb = (CheckBox) promptView.findViewById(R.id.log_to_logcat);
						if (rb != null) {
							GlobalState.logToLogcat = rb.isChecked();
						}

						rb = (CheckBox) promptView.findViewById(R.id.log_show_logcat);
						if (rb != null) {
							GlobalState.logViewLogcat = rb.isChecked();
						}

						rb = (CheckBox) promptView.findViewById(R.id.log_include_logcat);
						if (rb != null) {
							GlobalState.logIncludeInEmail = rb.isChecked();
						}

						EditText et = (EditText) promptView.findViewById(R.id.logcat_params);
						// The logcat parameters are stored exactly as typed, with no checking.
						GlobalState.logcatParams = et.getText().toString();

						gs.saveUserPrefs();
					}
				}).setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setNeutralButton(getText(R.string.reset), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reset closes the dialog without applying any of the edits made in it.
						gs.resetPrefs();
					}
				});

		// create an alert dialog
		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();
    }
}
