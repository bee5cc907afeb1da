/*
 * Tests the speaker-list screen against the speakers that the base class serves on loopback. Each
 * test opens the list from the main screen through openList, which waits until DataController
 * stops discovering. The tests then read the rows or the latest alert dialog. Row lookups go
 * through row, which also waits for the rows to be laid out.
 */
package com.mimenex.bravow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class DiscoveryTest extends SpeakerTestBase {

	/** Opens the main screen, then the list its button opens, and waits for discovery to end. */
	static SubActivity openList(int button) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		SubActivity sub = next(main, SubActivity.class);
		// Discovery runs off the main thread, so this wait also idles the main looper to let
		// posted list updates reach the UI before the caller reads rows.
		waitFor(() -> !DataController.mIsDiscovering);
		return sub;
	}

	static View row(SubActivity sub, int position) {
		ListView list = sub.findViewById(R.id.listView1);
		// Rows only appear after layout, so reading before the child count passes position would
		// give null.
		waitFor(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void deviceSetupFindsSpeakersSortedByName() {
		connectWifi();
		SubActivity sub = openList(R.id.btnDeviceSetup);
		ListView list = sub.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bedroom", text(row(sub, 0), R.id.txtName));
		assertEquals("IP: 127.0.0.3", text(row(sub, 0), R.id.txtIp));
		assertEquals("Living Room", text(row(sub, 1), R.id.txtName));
		assertEquals("IP: 127.0.0.2", text(row(sub, 1), R.id.txtIp));

		// Renaming Bedroom to Study in the speaker's state changes its next RESPONSE, so the
		// refresh re-sorts the list: Living Room, then Study.
		speakers.speaker("Bedroom").state.put("NAME", "Study");
		sub.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		waitFor(() -> !DataController.mIsDiscovering);
		assertEquals("Living Room", text(row(sub, 0), R.id.txtName));
		assertEquals("Study", text(row(sub, 1), R.id.txtName));

		row(sub, 0).findViewById(R.id.imgAccessoryDisclosure).performClick();
		Intent web = shadowOf(sub).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.2/", web.getDataString());

		list.performItemClick(row(sub, 1), 1, 1);
		Intent setup = shadowOf(sub).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
		assertSame(DataController.getDevice(1), DataController.mDevice);
		assertEquals("127.0.0.3", DataController.mDevice.ip);
	}

	@Test
	public void wifiOffOrDisconnectedShowsErrorAndOkCloses() {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		SubActivity sub = openList(R.id.btnDeviceSetup);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.wifi_is_disabled), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(sub::isFinishing);

		// Wi-Fi is enabled, but connectWifi is never called, so there is no active network and the
		// second error is the one shown.
		wifi.setWifiEnabled(true);
		openList(R.id.btnDeviceSetup);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.wifi_is_disconnected), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void noSpeakerAnsweringSaysNotFound() {
		// Stopping the speakers first closes the discovery socket, so no RESPONSE arrives.
		speakers.stop();
		connectWifi();
		openList(R.id.btnDeviceSetup);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_not_found),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void debugModeFindsOtherModels() {
		connectWifi();
		DISCO.is_universal_mode = true;
		SubActivity sub = openList(R.id.btnDeviceSetup);
		assertEquals(3, ((ListView) sub.findViewById(R.id.listView1)).getAdapter().getCount());
		// With universal mode on, Garage joins the list and sorts between Bedroom and Living Room.
		assertEquals("Garage", text(row(sub, 1), R.id.txtName));
	}
}
