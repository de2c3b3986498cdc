package com.branotix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.SnsServer;
import standin.TalkServer;

/** Starts the stand-in servers and puts PushApp's shared state back as a fresh start has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	TalkServer talk;
	SnsServer sns;

	@Before
	public void startStandIns() throws Exception {
		talk = TalkServer.start();
		sns = SnsServer.start();
		// As on a device, unbinding does not report the service as disconnected.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		PushApp.ms = null;
		PushApp.gcm = null;
		PushApp.sc_flg = false;
		PushApp.token_id = "";
		PushApp.gps_lat = "";
		PushApp.gps_long = "";
		PushApp.partytrack_key = "";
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

	static String loaded(WebView wv) {
		return shadowOf(wv).getLastLoadedUrl();
	}
}
