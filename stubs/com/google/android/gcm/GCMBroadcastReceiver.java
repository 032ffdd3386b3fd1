/*
 * Stand-in for GCMBroadcastReceiver of Google's old GCM client library (gcm.jar), which no
 * registry serves. Own code: it hands each push intent it gets (registration or message) to the
 * app's GCMIntentService, so a message delivered here reaches GCMIntentService.onMessage.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		GCMRegistrar.startService(context, new Intent(intent));
	}
}
