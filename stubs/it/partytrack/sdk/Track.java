package it.partytrack.sdk;

import android.util.Log;

/**
 * Stand-in for the PartyTrack tracking SDK (not served): logs what it is given under the tag
 * "PartyTrack".
 */
public class Track {
	private static final String TAG = "PartyTrack";

	public static void setOptionalParam(String key, String value) {
		Log.i(TAG, "param " + key + "=" + value);
	}

	public static void event(int eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void payment(String itemName, float price, String currency, int count) {
		Log.i(TAG, "payment " + itemName + " " + price + " " + currency + " x" + count);
	}
}
