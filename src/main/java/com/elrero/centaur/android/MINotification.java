/*
 * Turns a VPN connection state into a single status-bar notification, or cancels it, depending on
 * a UI notification level. notify filters the state by level, picks a canned title string for it,
 * then hands the caller's message to sendNotification, which posts under the fixed
 * NOTIFICATION_ID. Because of that one id, each post replaces the previous notification and clear
 * removes whichever is showing.
 */
package com.elrero.centaur.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MINotification {
	private static Toast currentToast;

	protected static final int NOTIFICATION_ID = 1;

	protected MINotification() {
		// do nuthin'
	}

	/**
	 * UI_NOTIFICATION_NEVER clears any shown notification, UI_NOTIFICATION_ERRORS_ONLY shows only
	 * NT_ERROR and later states, any other value shows every state.
	 */
	public static void notify(int uiLevel, NTSTATES ntState, Context ctx,
			String msg, boolean toast) {

		if (uiLevel == VpnConfiguration.UI_NOTIFICATION_NEVER) {
			clear(ctx);
		} else {
			// UI_NOTIFICATION_ERRORS_ONLY means only notify for ERROR only
			if (uiLevel == VpnConfiguration.UI_NOTIFICATION_ERRORS_ONLY && (ntState.compareTo(NTSTATES.NT_ERROR) < 0)) {
				return;
			}

			int resID;

			switch (ntState) {
			case NT_CONNECTED:
				resID = R.string.notification_connected;
				break;

			case NT_DISCONNECTED:
				resID = R.string.notification_disconnected;
				break;
			case NT_USER_CONSENT:
				resID = R.string.notification_user_consent;
				break;
			case NT_RETRYING:
				resID = R.string.notification_retrying;
				break;

			case NT_CONNECTION_ERROR:
				resID = R.string.notification_error_connection;
				break;

			case NT_VALIDATION_ERROR:
				resID = R.string.notification_error_validation;
				break;

			case NT_SECURITY_ERROR:
				resID = R.string.notification_error_security;
				break;

			// NT_ERROR is the only constant without its own case, so it lands here along with any
			// constant added later.
			default:
				resID = R.string.notification_error;
			}

			String cannedMessage = ctx.getString(resID);

			// The resource string becomes the title and the caller's msg the body text.
			sendNotification(ctx, cannedMessage, msg, "");

		}

	}

	public static void clear(Context ctx) {
		NotificationManager manager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
	}

	/**
	 * The action here is hardcoded to open MainActivity.
	 */
	private static void sendNotification(Context ctx, String title,
			String content, String subText) {
		Intent resultIntent = new Intent(ctx, MainActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same pending intent,
		// updating it in place.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(ctx);
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setContentIntent(resultPendingIntent);
		// Tapping opens MainActivity and also dismisses the notification.
		builder.setAutoCancel(true);

		// Set color for the notification icon
		builder.setColor(ctx.getResources().getColor(R.color.MITunnelColor));

		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setSubText(subText);

		NotificationManager manager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Adding a constant before NT_ERROR shifts which states the errors-only level lets through.
	 */
	public enum NTSTATES {

		// Order matters: NT_ERROR and every state after it count as errors
		NT_CONNECTED, NT_DISCONNECTED, NT_USER_CONSENT, NT_ERROR, NT_RETRYING, NT_VALIDATION_ERROR, NT_CONNECTION_ERROR, NT_SECURITY_ERROR
	};

}
