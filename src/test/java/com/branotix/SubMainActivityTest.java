package com.branotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;


public class SubMainActivityTest extends AppTestBase {

	SubMainActivity openSub() {
		Intent i = new Intent(app, SubMainActivity.class).putExtra("url", "http://127.0.0.1:18080/sub?a=1");
		return Robolectric.buildActivity(SubMainActivity.class, i).setup().get();
	}

	@Test
	public void savesAndForgetsTalkId() {
		SubMainActivity sub = openSub();
		assertTrue(link(sub, "talk::save_talkid:://S1"));
		assertEquals("S1", PushApp.talk_id);
		assertTrue(saved("talkid.json").exists());
		assertForgets(sub);
	}

	@Test
	public void closeFinishes() {
		SubMainActivity sub = openSub();
		assertTrue(link(sub, "talk::close_new_webview::"));
		assertTrue(sub.isFinishing());
	}

	@Test
	public void backKeyIsIgnored() {
		SubMainActivity sub = openSub();
		String before = loaded(sub);
		// A back key-down event counts as handled, yet the loaded page stays the same and the
		// activity keeps running.
		assertTrue(sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(before, loaded(sub));
		assertFalse(sub.isFinishing());
	}

	@Test
	public void savesDeviceToken() {
		assertTrue(link(openSub(), "talk::save_devicetoken:://D6"));
		assertEquals("D6", PushApp.talk_id);
		awaitRegistered("D6");
	}
}
