/*
 * Tests DialogActivity started with a url extra. When online, it hands the url to MainActivity and
 * finishes. When offline, it shows the communication-error alert and finishes once OK is pressed.
 */
package com.branotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogActivityTest extends AppTestBase {

	DialogActivity open() {
		Intent i = new Intent(app, DialogActivity.class).putExtra("url", "http://127.0.0.1:18080/news");
		return Robolectric.buildActivity(DialogActivity.class, i).setup().get();
	}

	@Test
	public void forwardsLinkToMain() {
		DialogActivity dialog = open();
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/news", main.getStringExtra("url"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void offlineAlertClosesOnOk() {
		// A null active network makes Common.isOnline report offline for the whole test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DialogActivity dialog = open();
		assertTrue(lastAlert().startsWith("通信エラー"));
		// The OK button is the negative button, as in Common.alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work the click posted, so the activity can reach finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
	}
}
