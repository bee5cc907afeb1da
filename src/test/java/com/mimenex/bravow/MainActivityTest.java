/*
 * Robolectric test of the main screen on its own, with no stub speakers: the four list buttons,
 * the about dialog, the tap streak that toggles universal mode, and the back button clearing
 * devices.
 */
package com.mimenex.bravow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Sends a down and an up at the same point and time to the whole window, counting as one tap
	 * of a streak.
	 */
	private static void tap(MainActivity activity) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 440, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 440, 0));
	}

	@Test
	public void mainScreen() {
		// Universal mode is static and other tests change it, so it is reset first.
		DISCO.is_universal_mode = false;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		int[] buttons = { R.id.btnDeviceSetup, R.id.btnMultiRoom, R.id.btnStereoPair, R.id.btnVolumeControl };
		int[] titles = { R.string.device_setup, R.string.multi_room, R.string.stereo_pair, R.string.volume_control };
		// Button i stores i + 1 in DeviceListAdapter.mAdapter, so 1 to 4 in button order, and
		// opens a SubActivity whose title matches that button.
		for (int i = 0; i < 4; i++) {
			activity.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(SubActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(i + 1, DeviceListAdapter.mAdapter);
			SubActivity sub = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
			assertEquals(activity.getString(titles[i]), sub.getTitle());
		}

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(about).getMessage().toString().contains("Version 1.0"));

		TextView txtAny = activity.findViewById(R.id.txtAny);
		// Seven quick taps turn universal mode on and show Debug; after a second's pause, seven
		// more turn it off and clear the text.
		for (int i = 0; i < 7; i++) {
			tap(activity);
		}
		assertTrue(DISCO.is_universal_mode);
		assertEquals("Debug", txtAny.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a new streak
		for (int i = 0; i < 7; i++) {
			tap(activity);
		}
		assertFalse(DISCO.is_universal_mode);
		assertEquals("", txtAny.getText().toString());

		// A back press empties DataController's device list before the screen finishes.
		Device device = new Device();
		device.hwid = "1";
		DataController.deviceAdd(device);
		activity.onBackPressed();
		assertEquals(0, DataController.deviceCount());
		assertTrue(activity.isFinishing());
	}
}
