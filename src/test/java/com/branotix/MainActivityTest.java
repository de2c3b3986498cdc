package com.branotix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

	@Test
	public void opensHomePage() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.branotix");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		WebView wv = main.findViewById(R.id.wv);
		System.out.println("MainActivity loads " + loaded(wv));
		assertEquals(PushApp.main_url + "parseid=a1b2c3&talkid=&mbaas=1&appver=1.0", loaded(wv));
	}
}
