package com.branotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.SnsServer;
import standin.TalkServer;

/** Starts the stand-in servers and puts PushApp's shared state back as a fresh start has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	TalkServer talk;
	SnsServer sns;
	Application app;

	@Before
	public void startStandIns() throws Exception {
		talk = TalkServer.start();
		sns = SnsServer.start();
		app = RuntimeEnvironment.getApplication();
		// As on a device, unbinding does not report the service as disconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		PushApp.ms = null;
		PushApp.gcm = null;
		PushApp.sc_flg = false;
		PushApp.token_id = "";
		PushApp.gps_lat = "";
		PushApp.gps_long = "";
		PushApp.partytrack_key = "";
	}

	MainActivity launchMain() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.branotix");
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	static WebView wv(Activity a) {
		return a.findViewById(R.id.wv);
	}

	/** The page asks the WebView to load url: true when the app takes it over. */
	static boolean link(Activity a, String url) {
		return shadowOf(wv(a)).getWebViewClient().shouldOverrideUrlLoading(wv(a), url);
	}

	static String loaded(Activity a) {
		return shadowOf(wv(a)).getLastLoadedUrl();
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	static String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static TalkInfoData stored() {
		return new TalkIdWrite().file_reader(RuntimeEnvironment.getApplication());
	}

	static String arn(String name) {
		return PushApp.applicationarn.replace(":app/", ":endpoint/") + "/" + name;
	}

	/** new_talk.json as registration leaves it: the endpoint's ARN and the token. */
	void storeEndpoint(String arn, String token) {
		TalkInfoData tid = new TalkInfoData();
		tid.setAws_id(arn);
		tid.setToken_id(token);
		new TalkIdWrite().file_writer(app, tid);
	}

	/** talk::delete_talkid:: removes both files, and the stored endpoint is deleted. */
	void assertForgets(Activity a) {
		String endpoint = arn("forget");
		sns.endpoints.put(endpoint, new HashMap<String, String>());
		storeEndpoint(endpoint, "");
		assertTrue(link(a, "talk::delete_talkid::"));
		assertFalse(saved("talkid.json").exists());
		assertFalse(saved("new_talk.json").exists());
		await(() -> !sns.endpoints.containsKey(endpoint));
	}

	/** Registration ends with the SNS endpoint's ARN posted and stored, and the answer as write status. */
	void awaitRegistered(String talkId) {
		await(() -> talk.lastTokenWrite(talkId) != null && !stored().getAws_id().equals("")
				&& stored().getAws_id().equals(talk.lastTokenWrite(talkId).get("awsep")) && stored().getWriteStatus().equals("OK"));
		assertEquals(PushApp.token_id, stored().getToken_id());
		assertEquals(PushApp.token_id, sns.endpoints.get(stored().getAws_id()).get("Token"));
		// No post carries a token older than the one just registered.
		assertTrue(talk.tokenWrites.stream().noneMatch(f -> talkId.equals(f.get("talkid")) && !PushApp.token_id.equals(f.get("dtoken"))));
	}

	static File saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), PushApp.save_dir + "/" + name);
	}

	/** Runs the main looper until cond holds, while the AsyncTasks work in the background. */
	static void await(BooleanSupplier cond) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
		}
		fail("timed out");
	}
}
