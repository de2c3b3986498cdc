/*
 * Drives MainActivity through its WebView and checks the start URL it builds, the talk:: commands
 * a page sends as links, location, file choosing, load errors, progress and log posting. Links go
 * through the WebViewClient's shouldOverrideUrlLoading. Results are read back from the shadowed
 * WebView, started intents, alerts, files on external storage and the test servers. A command from
 * a page on another host than PushApp.main_url's is claimed but has no effect.
 */
package com.branotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;

public class MainActivityTest extends AppTestBase {

	/**
	 * Starts MainActivity with an explicit url extra rather than the launcher intent.
	 */
	static MainActivity mainWith(String url) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", url)).setup().get();
	}

	@Test
	public void opensHomePage() {
		// A fixed ANDROID_ID makes the parseid parameter predictable.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		MainActivity main = launchMain();
		System.out.println("MainActivity loads " + loaded(main));
		// With no stored talk id, the entry page gets parseid from ANDROID_ID, an empty talkid,
		// and the mbaas and appver parameters.
		assertEquals(PushApp.main_url + "parseid=a1b2c3&talkid=&mbaas=1&appver=1.0", loaded(main));
		// On an https page, http scripts are not loaded.
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, wv(main).getSettings().getMixedContentMode());
	}

	@Test
	public void savedTalkIdIsReadAtNextStartAndOpensViewPage() throws Exception {
		// save_talkid both sets PushApp.talk_id and writes talkid.json, where the id sits
		// Base64-encoded under talk[0].talk_id.
		assertTrue(link(launchMain(), "talk::save_talkid::A1"));
		assertEquals("A1", PushApp.talk_id);
		JSONObject stored = new JSONObject(new String(Files.readAllBytes(saved("talkid.json").toPath())));
		String talk_id = stored.getJSONArray("talk").getJSONObject(0).getString("talk_id");
		assertEquals("A1", new String(Base64.decode(talk_id, Base64.DEFAULT)));

		// Clearing the field and rerunning onCreate proves the id is read back from the file. A
		// known talk id switches the start page from /entry/ to /view/.
		PushApp.talk_id = "";
		app.onCreate();
		String url = loaded(launchMain());
		assertTrue(url, url.startsWith(PushApp.main_url.replace("/entry/", "/view/") + "parseid="));
		assertTrue(url, url.endsWith("&talkid=A1&mbaas=1&appver=1.0"));
	}

	@Test
	public void givenUrlGetsParameters() {
		// The parameters always follow a '&', so p?x=1 becomes p?x=1&&mbaas=1&appver=1.0, and p
		// without a query becomes p?&mbaas=1&appver=1.0.
		assertEquals("http://127.0.0.1:18080/p?x=1&&mbaas=1&appver=1.0", loaded(mainWith("http://127.0.0.1:18080/p?x=1")));
		assertEquals("http://127.0.0.1:18080/p?&mbaas=1&appver=1.0", loaded(mainWith("http://127.0.0.1:18080/p")));
	}

	@Test
	public void nonWebUrlFinishes() {
		// A url that is not web is not loaded; the activity finishes instead.
		assertTrue(mainWith("ftp://127.0.0.1/p").isFinishing());
	}

	@Test
	public void forgetsTalkIdAndEndpoint() {
		MainActivity main = launchMain();
		// A talk id is saved first, so the delete has both files to remove.
		assertTrue(link(main, "talk::save_talkid::F1"));
		assertForgets(main);
	}

	@Test
	public void copiesDecodedText() {
		MainActivity main = launchMain();
		// The argument is URL-decoded before copying: %E3%81%82 becomes あ and '+' becomes a space.
		assertTrue(link(main, "talk::copy_text::%E3%81%82+b"));
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("あ b", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void closeStopsLoadingOnly() {
		MainActivity main = launchMain();
		// The command is claimed, but the main activity stays open.
		assertTrue(link(main, "talk::close_new_webview::"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void offlineLinkAlertsAndLoadsNothing() {
		MainActivity main = launchMain();
		String before = loaded(main);
		// The network is cut after launch. The link is still claimed but only raises the alert, so
		// the last loaded url is unchanged.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(link(main, "http://127.0.0.1:18080/other"));
		assertTrue(lastAlert().startsWith("通信エラー"));
		assertEquals(before, loaded(main));
	}

	/**
	 * Turns the GPS provider on or off and returns the LocationManager for further setup.
	 */
	static LocationManager gps(boolean on) {
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		return lm;
	}

	@Test
	public void gpsOffOpensLocationSettings() {
		MainActivity main = launchMain();
		gps(false);
		// With GPS off, a gps command opens the system location settings instead of reading a
		// position.
		assertTrue(link(main, "talk::gps_url:://http://h/?lat=[LAT]"));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void positionIsSentToUrlAndScript() {
		MainActivity main = launchMain();
		LocationManager lm = gps(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		// The fix is set on every provider, so the result does not depend on which provider
		// MainActivity asks.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
		// [LAT] and [LONG] are replaced with the fix's numbers, so 35.5 and 139.25 give
		// lat=35.5&long=139.25.
		assertTrue(link(main, "talk::gps_url:://http://127.0.0.1:18080/?lat=[LAT]&long=[LONG]"));
		assertEquals("http://127.0.0.1:18080/?lat=35.5&long=139.25", loaded(main));
		// gps_js substitutes the same numbers and loads the script wrapped in the javascript:
		// typeof guard shown below.
		assertTrue(link(main, "talk::gps_js:://f([LAT],[LONG])"));
		assertEquals("javascript:if (typeof(f(35.5,139.25)) == 'function') { f(35.5,139.25) }", loaded(main));
	}

	@Test
	public void positionArrivingWhileWaitingIsSent() {
		MainActivity main = launchMain();
		LocationManager lm = gps(true);
		// No last known position is set here. A fix delivered about 500 ms later from another
		// thread must still reach the url, so handling the link has to wait for an update.
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			for (String provider : lm.getAllProviders()) {
				Location fix = new Location(provider);
				fix.setLatitude(35.5);
				fix.setLongitude(139.25);
				shadowOf(lm).simulateLocation(fix);
			}
		}).start();
		assertTrue(link(main, "talk::gps_url:://http://127.0.0.1:18080/?lat=[LAT]&long=[LONG]"));
		assertEquals("http://127.0.0.1:18080/?lat=35.5&long=139.25", loaded(main));
	}

	@Test
	public void noPositionAlerts() {
		MainActivity main = launchMain();
		gps(true);
		// GPS on but no fix at all ends in the alert saying the position cannot be obtained.
		assertTrue(link(main, "talk::gps_js:://f([LAT],[LONG])"));
		assertEquals("位置情報が取得できません。", lastAlert());
	}

	@Test
	public void opensSecondWindow() {
		// open_new_webview starts SubMainActivity with the rest of the link, and that url also
		// gets the mbaas and appver parameters.
		assertTrue(link(launchMain(), "talk::open_new_webview::http://h/sub?a=1"));
		Intent sub = nextStarted();
		assertEquals(SubMainActivity.class.getName(), sub.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(SubMainActivity.class, sub).setup().get();
		assertEquals("http://h/sub?a=1&mbaas=1&appver=1.0", loaded(opened));
	}

	@Test
	public void opensBrowser() {
		// open_new_browser passes the url unchanged to an ACTION_VIEW intent.
		assertTrue(link(launchMain(), "talk::open_new_browser::http://h/b"));
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://h/b", view.getDataString());
	}

	@Test
	public void registersForPush() {
		// With partytrack_key set, registration also writes the tracking log line "event 0".
		PushApp.talk_id = "";
		PushApp.partytrack_key = "pt";
		// countup_registered takes the id after '://', saves it and registers for push.
		// awaitRegistered then checks the token post, the SNS endpoint and new_talk.json.
		assertTrue(link(launchMain(), "talk::countup_registered:://U7"));
		assertEquals("U7", PushApp.talk_id);
		assertTrue(saved("talkid.json").exists());
		awaitRegistered("U7");
		assertTrue(ShadowLog.getLogsForTag("PartyTrack").stream().anyMatch(l -> l.msg.equals("event 0")));
	}

	@Test
	public void savesDeviceToken() {
		assertTrue(link(launchMain(), "talk::save_devicetoken:://D5"));
		assertEquals("D5", PushApp.talk_id);
		awaitRegistered("D5");
	}

	@Test
	public void otherLinks() {
		MainActivity main = launchMain();
		// Unknown talk:: commands are still claimed (true), while a plain http link on the talk
		// host is left to the WebView (false).
		assertTrue(link(main, "talk::no_such_command::x"));
		assertFalse(link(main, "http://127.0.0.1:18080/page"));
	}

	@Test
	public void backKeyRunsPageTest() {
		MainActivity main = launchMain();
		// The back key is consumed and calls the page's test() function instead of navigating
		// back.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:if (typeof(test) == 'function') { test(); }", loaded(main));
	}

	@Test
	@Config(shadows = ShadowFileChooserParams.class)
	public void attachesPickedFileOrNull() {
		MainActivity main = launchMain();
		WebChromeClient chrome = shadowOf(wv(main)).getWebChromeClient();
		Uri[][] got = new Uri[1][];
		ValueCallback<Uri[]> page = v -> got[0] = v;
		// A minimal FileChooserParams whose intent asks for any content type.
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[0]; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
		};
		Uri picked = Uri.parse("content://files/1");
		assertTrue(chrome.onShowFileChooser(wv(main), page, params));
		// The chooser is started for a result, and request code 1 is used when the result is
		// delivered below.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		// A picked file reaches the page callback as a one-element array. A cancel with no data
		// delivers null, which also answers the page so a second chooser can open.
		shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, got[0]);
		assertTrue(chrome.onShowFileChooser(wv(main), page, params));
		shadowOf(main).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertNull(got[0]);
	}

	@Test
	public void loadErrorPageCarriesIds() {
		MainActivity main = launchMain();
		PushApp.ins_id = "I9";
		PushApp.talk_id = "T3";
		shadowOf(wv(main)).getWebViewClient().onReceivedError(wv(main), WebViewClient.ERROR_CONNECT, "", "http://h/Tindex.html?a=1");
		assertTrue(shadowOf(wv(main)).getLastLoadData().data.contains("<a href=\"http://h/?a=1&parseid=I9&talkid=T3\">再試行</a>"));
	}

	@Test
	public void locationPromptIsGrantedToTalkPagesOnly() {
		// The same check runs in MainActivity and in SubMainActivity.
		Activity sub = Robolectric.buildActivity(SubMainActivity.class, new Intent().putExtra("url", "http://127.0.0.1:18080/sub")).setup().get();
		for (Activity a : new Activity[] { launchMain(), sub }) {
			boolean[] granted = new boolean[2];
			WebChromeClient chrome = shadowOf(wv(a)).getWebChromeClient();
			// A talk-host origin is allowed but not retained (allow true, retain false); any other
			// origin is refused.
			chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:18080", (origin, allow, retain) -> { granted[0] = allow; granted[1] = retain; });
			assertArrayEquals(new boolean[] { true, false }, granted);
			chrome.onGeolocationPermissionsShowPrompt("http://other.example", (origin, allow, retain) -> granted[0] = allow);
			assertFalse(granted[0]);
		}
	}

	@Test
	public void commandsFromOtherSitesAreIgnored() {
		// Both windows end up on another host: the sub window from its url, the main window after
		// loadUrl.
		Activity sub = Robolectric.buildActivity(SubMainActivity.class, new Intent().putExtra("url", "http://other.example/sub")).setup().get();
		MainActivity main = launchMain();
		wv(main).loadUrl("http://other.example/");
		for (Activity a : new Activity[] { main, sub }) {
			// The link is claimed, but the command has no effect: no talk id is set and no file is
			// written.
			assertTrue(link(a, "talk::save_talkid::X9"));
			assertEquals("", PushApp.talk_id);
			assertFalse(saved("talkid.json").exists());
		}
	}

	@Test
	public void progressShownWhileLoading() {
		MainActivity main = launchMain();
		WebView wv = wv(main);
		// Page start shows a CustomProgressDialog, and page finish hides it again.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://h/", null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://h/");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logLinesArePosted() {
		// logWrite posts through LogWrite with type '1'. The check polls because the post runs on
		// a background thread.
		launchMain().logWrite("ログ一行");
		await(() -> talk.logs.stream().anyMatch(l -> l.get("msg").equals("ログ一行") && l.get("type").equals("1")));
	}
}
