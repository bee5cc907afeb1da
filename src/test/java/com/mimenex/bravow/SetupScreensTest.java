/*
 * Robolectric tests of the setup screens reached from a speaker row: SetupActivity's current mode
 * text, the client-mode scan and join, AP mode, the Others form, and the failure alerts shown when
 * a stub stops answering. The helpers open a speaker's setup, wait for the tip text that shows its
 * settings have loaded, and pull the POST bodies a stub has logged, so a test can check what was
 * sent and in what order. The last test recreates each screen during a request and checks that its
 * result still lands.
 */
package com.mimenex.bravow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Speakers;

public class SetupScreensTest extends SpeakerTestBase {

	/** Finds the speakers, taps the named one in Device Setup and waits for its settings to show. */
	static SetupActivity openSetup(String name) {
		connectWifi();
		SubActivity sub = DiscoveryTest.openList(R.id.btnDeviceSetup);
		// The list is sorted by name, so Bedroom is row 0 and Living Room is row 1.
		int position = name.equals("Bedroom") ? 0 : 1;
		ListView list = sub.findViewById(R.id.listView1);
		list.performItemClick(DiscoveryTest.row(sub, position), position, position);
		SetupActivity setup = next(sub, SetupActivity.class);
		tip(setup);
		return setup;
	}

	static String tip(Activity activity) {
		// The tip stays empty until the speaker's settings arrive, so its first text marks the
		// screen as ready.
		waitFor(() -> ((TextView) activity.findViewById(R.id.txtTip)).length() > 0);
		return ((TextView) activity.findViewById(R.id.txtTip)).getText().toString();
	}

	static List<String> posts(Speakers.Speaker speaker, String path) {
		// Each log entry is the method, the path and a space, followed by the body; only POSTs to
		// this exact path match, and their bodies come back in the order they were sent.
		return speaker.requests.stream().filter(r -> r.startsWith("POST " + path + " "))
				.map(r -> r.substring(("POST " + path + " ").length())).collect(Collectors.toList());
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits for an alert dialog that is not the progress dialog, then returns it. */
	static AlertDialog alert() {
		// A progress dialog can be the latest dialog while a request runs, so this skips it and
		// waits for a showing alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void setupShowsCurrentSettingsOrClosesOnError() {
		SetupActivity setup = openSetup("Bedroom");
		assertEquals("Bedroom", setup.getTitle());
		assertEquals(string(R.string.currently_ap_mode) + "\nSSID: Bedroom_AP\nDHCP: Server", tip(setup));

		// With Bedroom's stub stopped, a fresh SetupActivity built without an intent still targets
		// Bedroom, the current device, and names it in the failure alert; pressing OK closes the
		// screen.
		speakers.speaker("Bedroom").server.stop(0);
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		AlertDialog error = alert();
		assertEquals("Bedroom " + string(R.string.failure), message(error));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(setup::isFinishing);
	}

	/** Taps a network and answers its dialog with Yes, giving the password unless it is null. */
	static void tapNetwork(ScanActivity scan, int position, String password) {
		ListView list = scan.findViewById(R.id.listView1);
		list.performItemClick(list.getChildAt(position), position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Open networks are passed null, so the password field is left as it is.
		if (password != null) {
			((EditText) dialog.findViewById(R.id.edtPassword)).setText(password);
		}
		dialog.findViewById(R.id.btnYes).performClick();
	}

	/** Joins a network through {@link #tapNetwork} and returns what the speaker got. */
	static String join(ScanActivity scan, Speakers.Speaker speaker, int position, String password) {
		// Counting the posts first lets join be called again and again: it waits for one more post
		// and returns just that body.
		int before = posts(speaker, "/boafrm/formAppSave").size();
		tapNetwork(scan, position, password);
		waitFor(() -> posts(speaker, "/boafrm/formAppSave").size() > before);
		return posts(speaker, "/boafrm/formAppSave").get(before);
	}

	@Test
	public void clientModeScansAndJoins() {
		SetupActivity setup = openSetup("Living Room");
		Speakers.Speaker speaker = speakers.speaker("Living Room");
		setup.findViewById(R.id.btnClientMode).performClick();
		ScanActivity scan = next(setup, ScanActivity.class);
		ListView list = scan.findViewById(R.id.listView1);
		waitFor(() -> list.getChildCount() == 4);
		View open = list.getChildAt(0);
		assertEquals("Open Cafe", ((TextView) open.findViewById(R.id.txtSsid)).getText().toString());
		assertEquals(R.drawable.unlock, shadowOf(((ImageView) open.findViewById(R.id.imgLock)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.wifi_lv3, shadowOf(((ImageView) open.findViewById(R.id.imgRssi)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.lock, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.imgLock)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.wifi_lv1, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.imgRssi)).getDrawable()).getCreatedFromResId());

		// A refresh starts a new scan and fetches the list again, so startscan.txt and aplist.xml
		// are each requested twice in all.
		scan.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		waitFor(() -> list.getAdapter().getCount() == 4 && speaker.requests.stream().filter(r -> r.startsWith("GET /aplist.xml")).count() == 2);
		assertEquals(2, speaker.requests.stream().filter(r -> r.startsWith("GET /startscan.txt")).count());

		// WPA2 with a bad password: the invalid password dialog, nothing posted
		tapNetwork(scan, 2, "short");
		assertEquals(string(R.string.invalid_password), message(alert()));
		assertTrue(posts(speaker, "/boafrm/formAppSave").isEmpty());

		// Spaces in the password go out as + in the form body, and each kind of network sends its
		// own set of encrypt, cipher and key fields.
		assertEquals("dhcp=1&wlan_mode=1&ssid=HomeNet&encrypt=4&auth_type=0&wpa2ciphersuite=2&psk_value=new+pass+1&apply=Apply",
				join(scan, speaker, 2, "new pass 1"));
		assertEquals("new pass 1", speaker.get("psk_value"));
		// A successful join moves on to EndActivity and empties the device list.
		waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
		assertEquals(EndActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, DataController.deviceCount());

		assertEquals("dhcp=1&wlan_mode=1&ssid=OldRouter&encrypt=1&auth_type=0&wepkey_value=abcde&apply=Apply",
				join(scan, speaker, 1, "abcde"));
		assertEquals("dhcp=1&wlan_mode=1&ssid=Neighbour&encrypt=2&auth_type=0&wpaciphersuite=1&psk_value=12345678&apply=Apply",
				join(scan, speaker, 3, "12345678"));
		// The open network sends no key fields at all.
		assertEquals("dhcp=1&wlan_mode=1&ssid=Open+Cafe&encrypt=0&apply=Apply", join(scan, speaker, 0, null));
		assertEquals("Open Cafe", speaker.get("ssid"));
		assertEquals("0", speaker.get("encrypt"));
	}

	@Test
	public void scanWithoutAnswerFails() {
		SetupActivity setup = openSetup("Living Room");
		speakers.speaker("Living Room").server.stop(0);
		setup.findViewById(R.id.btnClientMode).performClick();
		ScanActivity scan = next(setup, ScanActivity.class);
		AlertDialog error = alert();
		assertEquals("Living Room " + string(R.string.failure), message(error));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(scan::isFinishing);
	}

	@Test
	public void apModeChecksThenPosts() {
		SetupActivity setup = openSetup("Living Room");
		Speakers.Speaker speaker = speakers.speaker("Living Room");
		setup.findViewById(R.id.btnApMode).performClick();
		ApActivity ap = next(setup, ApActivity.class);
		EditText ssid = ap.findViewById(R.id.edtSsid);
		Spinner security = ap.findViewById(R.id.spnSecurity);
		assertEquals("SA9800_0002", ssid.getText().toString());
		assertEquals(0, security.getSelectedItemPosition());
		assertEquals(1, ((Spinner) ap.findViewById(R.id.spnDhcp)).getSelectedItemPosition());

		// An empty SSID is refused with an alert before any request is made.
		ssid.setText("");
		ap.findViewById(R.id.btnOK).performClick();
		AlertDialog invalid = alert();
		assertEquals(string(R.string.invalid_ssid), message(invalid));
		invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A five-letter password at security position 1 is refused as well, and nothing reaches
		// formAppSave.
		ssid.setText("Party & AP");
		security.setSelection(1);
		((EditText) ap.findViewById(R.id.edtPasswd)).setText("short");
		ap.findViewById(R.id.btnOK).performClick();
		invalid = alert();
		assertEquals(string(R.string.invalid_password), message(invalid));
		invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(posts(speaker, "/boafrm/formAppSave").isEmpty());

		((EditText) ap.findViewById(R.id.edtPasswd)).setText("p&ss=2024");
		ap.findViewById(R.id.btnOK).performClick();
		waitFor(() -> shadowOf(ap).peekNextStartedActivity() != null);
		// Form values are URL-encoded, so & becomes %26 and = becomes %3D, and the stub decodes
		// them back.
		assertEquals("dhcp=2&wlan_mode=0&ssid=Party+%26+AP&channel=0&encrypt=4&wpa2ciphersuite=2&psk_value=p%26ss%3D2024&apply=Apply",
				posts(speaker, "/boafrm/formAppSave").get(0));
		assertEquals("0", speaker.get("wlan_mode"));
		assertEquals("Party & AP", speaker.get("ssid"));
		assertEquals("p&ss=2024", speaker.get("psk_value"));
		assertEquals(EndActivity.class.getName(), shadowOf(ap).getNextStartedActivity().getComponent().getClassName());

		// With the stub stopped, the same OK gives a plain failure alert and opens no further
		// screen.
		speaker.server.stop(0);
		ap.findViewById(R.id.btnOK).performClick();
		assertEquals(string(R.string.failure), message(alert()));
		assertNull(shadowOf(ap).getNextStartedActivity());
	}

	/** Recreates the screen, as a rotation does, while its request is in flight, and waits for every request to end. */
	static <T extends Activity> T rotate(ActivityController<T> controller) {
		// recreate destroys the screen and builds a new one while the first instance's request is
		// still running.
		controller.recreate();
		// HTTP and DISCO run as threads, so waiting until none of them is alive means every
		// request has ended.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HTTP || t instanceof DISCO));
		return controller.get();
	}

	@Test
	public void screensRotatedDuringARequestCarryOn() {
		connectWifi();
		Speakers.Speaker living = speakers.speaker("Living Room");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnDeviceSetup).performClick();
		// The list screen is rotated right after it is built; the refresh then runs discovery
		// again on the new instance.
		SubActivity sub = rotate(build(main, SubActivity.class));
		sub.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		waitFor(() -> !DataController.mIsDiscovering);
		((ListView) sub.findViewById(R.id.listView1)).performItemClick(DiscoveryTest.row(sub, 1), 1, 1);

		// SetupActivity still loads Living Room's settings across the rotation, so the tip shows
		// client mode on HomeNet.
		SetupActivity setup = rotate(build(sub, SetupActivity.class));
		assertEquals(string(R.string.currently_client_mode) + "\nSSID: HomeNet\nDHCP: Client", tip(setup));

		setup.findViewById(R.id.btnClientMode).performClick();
		ScanActivity scan = rotate(build(setup, ScanActivity.class));
		waitFor(() -> ((ListView) scan.findViewById(R.id.listView1)).getChildCount() == 4);
		// Lets the scan's remaining requests finish before the next screen is opened.
		ListsTest.settle();

		// Later screens are opened from the SetupActivity that its rotation returned.
		setup.findViewById(R.id.btnOthers).performClick();
		ActivityController<OthersActivity> others = build(setup, OthersActivity.class);
		((EditText) others.get().findViewById(R.id.edtDeviceName)).setText("Den");
		// OK is pressed first and the rotation comes after, so the rename must still reach the
		// stub.
		others.get().findViewById(R.id.btnOK).performClick();
		rotate(others);
		assertEquals("Den", living.get("NAME"));

		setup.findViewById(R.id.btnApMode).performClick();
		ActivityController<ApActivity> ap = build(setup, ApActivity.class);
		// AP mode is saved with the form's defaults, and the stub's wlan_mode of 0 shows that it
		// arrived.
		ap.get().findViewById(R.id.btnOK).performClick();
		rotate(ap);
		assertEquals("0", living.get("wlan_mode"));
	}

	@Test
	public void othersPostsOnlyChangesAndRenames() {
		SetupActivity setup = openSetup("Bedroom");
		Speakers.Speaker speaker = speakers.speaker("Bedroom");
		setup.findViewById(R.id.btnOthers).performClick();
		// The intent is peeked rather than taken, so next can still consume it and it can be
		// handed back with the result later.
		Intent intent = shadowOf(setup).peekNextStartedActivity();
		OthersActivity others = next(setup, OthersActivity.class);
		EditText name = others.findViewById(R.id.edtDeviceName);
		assertEquals("Bedroom", name.getText().toString());
		assertEquals("1234", ((EditText) others.findViewById(R.id.edtPlayPasswd)).getText().toString());
		assertEquals(1, ((Spinner) others.findViewById(R.id.spnDenyInterrupt)).getSelectedItemPosition());

		name.setText("Kids Room");
		// Only the changed name is posted; the unchanged play password and interrupt choice are
		// left out.
		others.findViewById(R.id.btnOK).performClick();
		AlertDialog done = alert();
		assertEquals(string(R.string.success), message(done));
		assertEquals(List.of("device_name=Kids+Room&apply=Apply"), posts(speaker, "/boafrm/formAppSave"));
		assertEquals("Kids Room", speaker.get("NAME"));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(others::isFinishing);
		// Delivering the Others result to SetupActivity makes it take the new name as its title.
		shadowOf(setup).receiveResult(intent, shadowOf(others).getResultCode(), null);
		assertEquals("Kids Room", setup.getTitle());
	}
}
