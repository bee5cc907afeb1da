package com.mimenex.bravow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.Speakers;

/**
 * Starts the stand-in speakers for each test, gives the phone a Wi-Fi at 127.0.0.1/24 and waits
 * for the app's request threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpeakerTestBase {
	protected Speakers speakers;

	@Before
	public void startSpeakers() throws Exception {
		DISCO.is_universal_mode = false;
		DataController.deviceRemoveAll();
		DataController.mDevice = null;
		GPDataSetting.gpdata = 0;
		GPDataSetting.GetDataReady = 0;
		speakers = Speakers.start(Path.of("stubs/speakers.txt"));
	}

	@After
	public void stopSpeakers() {
		speakers.stop();
	}

	protected static void connectWifi() {
		Context context = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x00FFFFFF;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Idles the main looper while real time passes, until the condition holds (at most 15 s). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds and shows the activity that the given one started last. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		return build(from, type).get();
	}

	/** Like {@link #next}, but returns the controller, for a test that recreates the activity. */
	protected static <T extends Activity> ActivityController<T> build(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}
}
