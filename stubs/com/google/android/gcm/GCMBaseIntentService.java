/*
 * Stand-in for GCMBaseIntentService of Google's old GCM client library (gcm.jar), which no
 * registry serves. Own code, written from the app's GCMIntentService: it takes the push intents
 * (registration and message) and calls the matching callback on its worker thread.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	/**
	 * A registration intent carries "registration_id", "unregistered" or "error"; a message intent
	 * is a message unless its "message_type" is "deleted_messages" (then "total_deleted" tells how
	 * many the server dropped).
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if (error != null) {
				// A recoverable failure is tried again at once; anything else is reported.
				if ("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(context, error))
					GCMRegistrar.register(context, senderIds);
				else
					onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(context, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * Whether to try again after errorId; true by default.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
