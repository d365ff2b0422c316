/*
 * Java side of push notification support. Init checks the device and manifest, keeps the launch
 * extras, and registers a receiver for the in-app broadcast from GCMIntentService, which passes
 * each message to native MessageCallback. Register and Unregister hand off to GCMRegistrar, and
 * their results arrive in GCMIntentService. Term unregisters the receiver, so it needs an earlier
 * Init that succeeded.
 */
package com.obrivel.obrivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.cytelor.marmalade.LoaderAPI;

class s3eAndroidNotifications
{
	private SharedPreferences m_Prefs;
	/**
	 * This is set only together with m_StartedFromPush, so GetMsgData reads it only when it is
	 * non-null.
	 */
	private Bundle m_PushBundle;
	private boolean m_StartedFromPush = false;

	/*
	* Receives push message data broadcast by GCMIntentService
	*/
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra holds the Bundle text that GCMIntentService.onMessage put there.
			String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
			Log.i(CommonUtilities.TAG, "Onreceive: " + newMessage);
			
			// Process in native code
			MessageCallback(newMessage);
		}
	};
	
	/**
	 * Initialise push notification support.
	 */
	public int s3eAndroidNotificationsInit()
	{
		Log.i(CommonUtilities.TAG, "s3eAndroidNotificationsInit");
        int nRes = 0;  // success

        try {
    		// Any exception from either check makes Init return -1 before the receiver is
    		// registered.
    		GCMRegistrar.checkDevice(LoaderAPI.getActivity());
            Log.i(CommonUtilities.TAG, "s3eAndroidNotificationsInit: checkDevice completed");
        } catch (Exception ex) {
            Log.i(CommonUtilities.TAG, "s3eAndroidNotificationsInit: checkDevice failed");
            return -1;    // Failed
        }
        
        try {
    		GCMRegistrar.checkManifest(LoaderAPI.getActivity());
    		Log.i(CommonUtilities.TAG, "s3eAndroidNotificationsInit: checkManifest completed");
        } catch (Exception ex) {
            Log.i(CommonUtilities.TAG, "s3eAndroidNotificationsInit: checkManifest failed");
            return -1;    // Failed
        }
        
		// App is started from push message (launch Bundle is not null)
		m_StartedFromPush = false;
		Bundle extras = LoaderAPI.getActivity().getIntent().getExtras();
		// Any non-null launch extras count as a push launch, not only the gb_message extra added
		// by the notification intent.
		if (extras != null) {
			m_PushBundle = extras;
			m_StartedFromPush = true;
			Log.i(CommonUtilities.TAG, "HELLUREI: " + extras.getString("message"));
		}
		else {
			Log.i(CommonUtilities.TAG, "HELLUREI, empty Bundle");
		}
        m_Prefs = LoaderAPI.getActivity().getSharedPreferences(CommonUtilities.PREFERENCES, Context.MODE_PRIVATE);
        
        String messagePermission = LoaderAPI.getActivity().getPackageName() + ".permission.C2D_MESSAGE";
        // The permission argument delivers only broadcasts from senders holding C2D_MESSAGE, which
        // matches what GCMIntentService sends with.
        LoaderAPI.getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.PROCESS_MESSAGE_ACTION), messagePermission, null);
		return nRes;
	}

	/**
	 * Native callback to be called on receiving a push notification
	 */
	public native void MessageCallback(String msg);
	
	/**
	 * Register the device.
	 */
	public int s3eAndroidNotificationsRegister()
	{
		Log.i(CommonUtilities.TAG, "Register no registration id starting registering");
		// Registration is asynchronous, so 0 does not mean the device is registered; the id
		// arrives later in GCMIntentService.onRegistered.
		GCMRegistrar.register(LoaderAPI.getActivity(), CommonUtilities.SENDER_ID);
    	return 0;
	}

	/**
	 * Get the registration ID for the device.
	 */
	public String s3eAndroidNotificationsGetRegId()
	{
		final String regId = GCMRegistrar.getRegistrationId(LoaderAPI.getActivity());
		// GCMRegistrar gives an empty string when no id is cached, and callers get null for that
		// case.
		if (regId.equals(""))
		{
			Log.i(CommonUtilities.TAG, "No cached Register id");
			return null;		// Not registered
		}
		else
		{
			Log.i(CommonUtilities.TAG, "Device getRegistrationId regId = " + regId);
		}
		
		return regId;
	}

	/**
	 * Get the push message data the app was launched with.
	 */
	public String s3eAndroidNotificationsGetMsgData()
	{
		String pushMsg = null;
		Log.i(CommonUtilities.TAG, "Get push message data");
		
		// Only available if the App was started from a push message
		if(m_StartedFromPush) {

			Log.i(CommonUtilities.TAG, "Find push data from persistent store");
			// The result is the whole launch Bundle in toString form, or null when the app was not
			// started with extras.
			pushMsg = m_PushBundle.toString();
			Log.i(CommonUtilities.TAG, "Push message data: " + pushMsg);
		}

		return pushMsg;
	}

	/**
	 * Device unregister.
	 */
	public int s3eAndroidNotificationsUnregister()
	{
		Log.i(CommonUtilities.TAG, "Notification unregister");
		// Also asynchronous; the result is only logged, in GCMIntentService.onUnregistered.
		GCMRegistrar.unregister(LoaderAPI.getActivity());

		return 0;
	}

	/**
	 * Prepare to terminate.
	 */
	public int s3eAndroidNotificationsTerm()
	{
		Log.i(CommonUtilities.TAG, "s3eAndroidNotificationsTerm");

		// If the receiver was never registered, because Init failed or was never called, Android
		// throws here.
		LoaderAPI.getActivity().unregisterReceiver(mHandleMessageReceiver);
		return 0;
	}
}
