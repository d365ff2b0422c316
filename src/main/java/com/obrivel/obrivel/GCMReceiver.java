package com.obrivel.obrivel;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	/**
	 * Overridden because the service name is given explicitly rather than left to the receiver's
	 * default lookup.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// Explicit class name of the intent service
		return "com.obrivel.obrivel.GCMIntentService";
	}
}
