/*
 * Handles the GCM callbacks for this app. Registration passes the new id to native code and then
 * marks the device as registered on the server. Each push message goes two ways: its extras are
 * broadcast inside the app for s3eAndroidNotifications to pass to native code, and a status-bar
 * notification is posted that relaunches the app with the same data. The other callbacks only log.
 */
package com.obrivel.obrivel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService  extends GCMBaseIntentService {

	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	public native void RegisterCallback(String registrationId);

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("GCMBaseIntentService", "Device registered: regId = " + registrationId);
		// Native code gets the id first, and the server flag is set only after this call returns.
		RegisterCallback(registrationId);
		
		// Serverside registration
		GCMRegistrar.setRegisteredOnServer(context, true);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMBaseIntentService", "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i("GCMBaseIntentService", "Received push message");
		Bundle push = intent.getExtras();

		// Native code receives the whole extras Bundle in its toString form, not only the alert
		// text.
		String message = push.toString();
		
		// Create intent to pass message data to native code
		Intent msgIntent = new Intent(CommonUtilities.PROCESS_MESSAGE_ACTION);
		msgIntent.putExtra(CommonUtilities.EXTRA_MESSAGE, message);
		// Setting the package keeps the broadcast inside this app, and the permission argument
		// admits only receivers holding C2D_MESSAGE, the same permission s3eAndroidNotifications
		// requires of senders.
		msgIntent.setPackage(context.getPackageName());
		context.sendBroadcast(msgIntent, context.getPackageName() + ".permission.C2D_MESSAGE");
		generateNotification(context, push);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i("GCMBaseIntentService", "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i("GCMBaseIntentService", "Received error: " + errorId);

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i("GCMBaseIntentService", "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, Bundle push) {
		
		long when = System.currentTimeMillis();
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push without an alert extra is still shown, using the fixed fallback text.
		String message = push.getString("alert");
		if(null == message) {
			message = "From Obrivel: you got message!";
		}
		
		Notification notification = new Notification(R.drawable.icon, message, when);
		notification.defaults|=Notification.DEFAULT_ALL;
		String title = context.getString(R.string.app_name);
		
		PackageManager pm = context.getPackageManager();
		Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		// A tap reuses a running launch activity instead of stacking a new one, and the pushed
		// Bundle text goes with it under gb_message.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Create a bundle with notification data for native code
		notificationIntent.putExtra(CommonUtilities.PUSH_MESSAGE, push.toString());

		// Because request code 0 is used with FLAG_UPDATE_CURRENT, all notifications share one
		// PendingIntent, and the latest push overwrites its extras.
		notification.setLatestEventInfo(context, title, message, PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Stack notifications to one id
		int notificationId = 0;
		// A numeric g extra groups notifications. Two pushes with g = "7" both use id 7, so the
		// second replaces the first. A missing, non-numeric or "0" value leaves the id at 0.
		String notificId = push.getString("g");
		if(null != notificId) {
			try {
				notificationId = Integer.parseInt(notificId);
			}
			catch(NumberFormatException nfe) {
				//Do nothing
			}
		}
		
		// Do not stack, use each notification's own timestamp as id
		if(0 == notificationId) {
			// The timestamp is turned into seconds, so when = 5,000 ms gives 5. The cast happens
			// only when more than 32 leading bits are zero, which means the value is below 2^31
			// and stays positive. Otherwise the id stays 0.
			long timeAsID = when / 1000L; // Fit to int
			int nlz = Long.numberOfLeadingZeros(timeAsID);
			if(nlz > 32) {
				// Long to int cast is safe as the value fits in an int
				notificationId = (int)timeAsID;
			}
		}
		
		notificationManager.notify(notificationId, notification);
	}
}
