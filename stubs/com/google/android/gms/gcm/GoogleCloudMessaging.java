package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client (not served): register gives this install's
 * registration token, made once and kept in the app's preferences.
 */
public class GoogleCloudMessaging {
	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].equals("")) {
			throw new IOException("INVALID_SENDER");
		}
		String key = "token:" + senderIds[0];
		String token = prefs.getString(key, null);
		if (token == null) {
			token = senderIds[0] + ":" + UUID.randomUUID();
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
