/*
 * Tests the push side of the app. A GCM message becomes a notification that opens MainActivity at
 * its url. PushApp.onCreate checks a stored SNS endpoint: it updates the token, re-enables the
 * endpoint, re-creates it when gone, and leaves it alone on a lookup error. An older talk.json is
 * moved into the current files.
 */
package com.branotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

public class PushAppTest extends AppTestBase {

	@Test
	public void pushMessageNotifiesAndOpensMain() {
		Bundle data = new Bundle();
		data.putString("alert", "お知らせ");
		data.putString("url", "http://127.0.0.1:18080/news");
		// The bundle's alert becomes the notification title, and its url becomes the extra of the
		// tap intent.
		Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("sender", data);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("お知らせ", n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntents()[0];
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/news", tap.getStringExtra("url"));
	}

	Map<String, String> endpoint(String name, String token, String enabled) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("Token", token);
		attributes.put("Enabled", enabled);
		sns.endpoints.put(arn(name), attributes);
		return attributes;
	}

	@Test
	public void endpointGetsCurrentTokenAndIsEnabled() {
		// A stored token that differs from the endpoint's is written to it. A matching token on a
		// disabled endpoint only gets the endpoint enabled.
		Map<String, String> changed = endpoint("changed", "old", "true");
		storeEndpoint(arn("changed"), "new");
		app.onCreate();
		await(() -> changed.get("Token").equals("new"));

		Map<String, String> disabled = endpoint("disabled", "same", "false");
		storeEndpoint(arn("disabled"), "same");
		app.onCreate();
		await(() -> disabled.get("Enabled").equals("true"));
	}

	@Test
	public void vanishedEndpointIsCreatedAgain() {
		// The ARN is stored but never added to the SNS server, so the lookup fails. A new endpoint
		// with the stored token is created and saved with write status OK.
		String gone = arn("gone");
		storeEndpoint(gone, "tk");
		app.onCreate();
		await(() -> !stored().getAws_id().equals(gone) && stored().getWriteStatus().equals("OK"));
		assertEquals("tk", sns.endpoints.get(stored().getAws_id()).get("Token"));
	}

	@Test
	public void endpointLookupErrorLeavesItAlone() {
		storeEndpoint("not-an-arn", "tk");
		// Run directly on the test thread, so the assertion follows the finished check.
		new AWSCheckEndpointTask(app).doInBackground("not-an-arn", "tk", "T1");
		assertEquals("not-an-arn", stored().getAws_id());
	}

	/**
	 * Stored values are Base64-encoded, so the old-format file is built the same way.
	 */
	static String b64(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
	}

	@Test
	public void olderTalkJsonIsMoved() throws Exception {
		saved("").mkdirs();
		FileWriter old = new FileWriter(saved("talk.json"));
		// The old file keeps every field in one record. onCreate takes the talk id from it, writes
		// talkid.json, and keeps the token and install id in the stored record.
		old.write("{\"talk\":[{\"talk_id\":\"" + b64("OLD1") + "\",\"ins_id\":\"" + b64("I1") + "\",\"aws_id\":\"\",\"token_id\":\""
				+ b64("T1") + "\",\"write_status\":\"" + b64("1") + "\"}]}");
		old.close();
		app.onCreate();
		assertEquals("OLD1", PushApp.talk_id);
		assertTrue(saved("talkid.json").exists());
		assertEquals("T1", stored().getToken_id());
		assertEquals("I1", stored().getIns_id());
	}
}
