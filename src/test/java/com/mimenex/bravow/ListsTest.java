/*
 * Robolectric tests of the multi-room, stereo pair and volume lists against two stub speakers,
 * with Bedroom at row 0 and Living Room at row 1. Each test checks that Bedroom's row is disabled,
 * acts on Living Room's row, waits for the stub to record the change, then checks the exact POST
 * bodies and that the row shows the new state.
 */
package com.mimenex.bravow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import stubs.Speakers;

public class ListsTest extends SpeakerTestBase {

	/**
	 * Returns the drawable resource id the image was created from, so icons can be compared with
	 * R.drawable values.
	 */
	static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void settle() {
		// Waits 1.5 seconds of wall-clock time so that any further request a change sets off has
		// reached the stub before the full list of posts is compared.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void multiRoomJoinsAndLeaves() {
		connectWifi();
		// With this feature value, Bedroom's multi-room checkbox and its list entry are both
		// disabled.
		speakers.speaker("Bedroom").state.put("FEATURE", "16");
		SubActivity sub = DiscoveryTest.openList(R.id.btnMultiRoom);
		Speakers.Speaker living = speakers.speaker("Living Room");
		View bedroom = DiscoveryTest.row(sub, 0);
		assertFalse(((CheckedTextView) bedroom.findViewById(R.id.chkGroup)).isChecked());
		assertFalse(bedroom.findViewById(R.id.chkGroup).isEnabled());
		ListView list = sub.findViewById(R.id.listView1);
		assertFalse(list.getAdapter().isEnabled(0));

		CheckedTextView chk = DiscoveryTest.row(sub, 1).findViewById(R.id.chkGroup);
		assertFalse(chk.isChecked());
		assertEquals(R.drawable.multi_room_disabled, icon(DiscoveryTest.row(sub, 1), R.id.imageView1));
		// A first tap posts group=1, after which the stub has GROUP set and the row shows checked
		// with the enabled icon.
		list.performItemClick(DiscoveryTest.row(sub, 1), 1, 1);
		waitFor(() -> living.get("GROUP") != null && ((CheckedTextView) DiscoveryTest.row(sub, 1).findViewById(R.id.chkGroup)).isChecked());
		assertEquals(R.drawable.multi_room_enabled, icon(DiscoveryTest.row(sub, 1), R.id.imageView1));

		// A second tap posts group=0 and clears GROUP, giving exactly the two bodies checked
		// below.
		list.performItemClick(DiscoveryTest.row(sub, 1), 1, 1);
		waitFor(() -> !((CheckedTextView) DiscoveryTest.row(sub, 1).findViewById(R.id.chkGroup)).isChecked());
		assertNull(living.get("GROUP"));
		assertEquals(List.of("group=1&apply=Apply", "group=0&apply=Apply"), SetupScreensTest.posts(living, "/boafrm/formGroup"));
	}

	@Test
	public void stereoPairSendsOneRequestPerChoice() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		connectWifi();
		SubActivity sub = DiscoveryTest.openList(R.id.btnStereoPair);
		Speakers.Speaker living = speakers.speaker("Living Room");
		assertFalse(DiscoveryTest.row(sub, 0).findViewById(R.id.spnChannel).isEnabled());
		Spinner channel = DiscoveryTest.row(sub, 1).findViewById(R.id.spnChannel);
		assertEquals(0, channel.getSelectedItemPosition());

		// Position 2 makes the stub report PAIR as R, through a single post that also carries
		// group=1.
		channel.setSelection(2);
		waitFor(() -> "R".equals(living.get("PAIR")));
		settle();
		assertEquals(List.of("group=1&channel=2&apply=Apply"), SetupScreensTest.posts(living, "/boafrm/formGroup"));
		assertEquals("R", living.get("PAIR"));
		assertEquals(2, ((Spinner) DiscoveryTest.row(sub, 1).findViewById(R.id.spnChannel)).getSelectedItemPosition());

		((Spinner) DiscoveryTest.row(sub, 1).findViewById(R.id.spnChannel)).setSelection(0);
		// Selecting position 0 again sends one post of channel=0 with no group, and PAIR is
		// cleared.
		waitFor(() -> living.get("PAIR") == null);
		settle();
		assertEquals(List.of("group=1&channel=2&apply=Apply", "channel=0&apply=Apply"), SetupScreensTest.posts(living, "/boafrm/formGroup"));
		assertNull(living.get("PAIR"));
	}

	@Test
	public void volumeBarPostsOnRelease() {
		connectWifi();
		SubActivity sub = DiscoveryTest.openList(R.id.btnVolumeControl);
		Speakers.Speaker living = speakers.speaker("Living Room");
		View bedroom = DiscoveryTest.row(sub, 0);
		assertFalse(bedroom.findViewById(R.id.seekBar1).isEnabled());
		assertEquals("0/40", DiscoveryTest.text(bedroom, R.id.volumeNumber));
		assertEquals(R.drawable.vol_gray, icon(bedroom, R.id.Volume_image));

		View row = DiscoveryTest.row(sub, 1);
		SeekBar bar = row.findViewById(R.id.seekBar1);
		// The bar runs from 0 to 40 and starts at the stub's volume of 20.
		assertEquals(40, bar.getMax());
		assertEquals(20, bar.getProgress());
		assertEquals("20/40", DiscoveryTest.text(row, R.id.volumeNumber));

		long now = SystemClock.uptimeMillis();
		// A point three quarters of the way along the track, inside the padding, gives a level
		// above 20; the exact number depends on layout, so it is read back from the bar.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		// The volume is posted once, on release, and both the stub and the row label take the new
		// value.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		int volume = bar.getProgress();
		assertTrue(volume > 20);
		waitFor(() -> !SetupScreensTest.posts(living, "/boafrm/formVolume").isEmpty());
		settle();
		assertEquals(List.of("volume=" + volume + "&apply=Apply"), SetupScreensTest.posts(living, "/boafrm/formVolume"));
		assertEquals(Integer.toString(volume), living.get("VOL"));
		assertEquals(volume + "/40", DiscoveryTest.text(DiscoveryTest.row(sub, 1), R.id.volumeNumber));

		// the list reuses the greyed row of the speaker with no volume for one that has it
		int color = ((TextView) DiscoveryTest.row(sub, 1).findViewById(R.id.txtName)).getCurrentTextColor();
		// Passing Bedroom's disabled row in as the recycled view must give back an enabled bar and
		// the normal name colour.
		View reused = ((ListView) sub.findViewById(R.id.listView1)).getAdapter().getView(1, bedroom, null);
		assertTrue(reused.findViewById(R.id.seekBar1).isEnabled());
		assertEquals(color, ((TextView) reused.findViewById(R.id.txtName)).getCurrentTextColor());
	}
}
