/*
 * Plain JUnit checks, with no Android runtime, of DataController's device list and feature rule
 * and of NetworkHelper's int-to-address conversion. DataController keeps static state, so the list
 * test resets it before it starts.
 */
package com.mimenex.bravow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiscoveryRulesTest {

	/**
	 * Fills just the three fields these tests vary; every other field keeps its default.
	 */
	private static Device device(String hwid, String name, String feature) {
		Device device = new Device();
		device.hwid = hwid;
		device.name = name;
		device.feature = feature;
		return device;
	}

	@Test
	public void deviceAddUpdatesKnownHwidInPlace() {
		DataController.init();
		DataController.deviceRemoveAll();
		Device first = device("00e04c000002", "Old", "24");
		DataController.deviceAdd(first);
		// The same hwid in upper case is matched to the first entry regardless of case, and its
		// name, ip and volume are copied into that object, so the count stays 2 and getDevice(0)
		// is still first.
		Device again = device("00E04C000002", "New", "24");
		again.ip = "127.0.0.5";
		again.volume = "7";
		DataController.deviceAdd(again);
		DataController.deviceAdd(device("00E04C000003", "Other", null));

		assertEquals(2, DataController.deviceCount());
		assertSame(first, DataController.getDevice(0));
		assertEquals("New", first.name);
		assertEquals("127.0.0.5", first.ip);
		assertEquals("7", first.volume);
	}

	@Test
	public void deviceHasFeature() {
		assertTrue(DataController.deviceHasFeature(device("1", "a", "8"), FEATURE.FEATURE_GROUP));
		assertFalse(DataController.deviceHasFeature(device("1", "a", "8"), FEATURE.FEATURE_STEREO_PAIR));
		// a speaker that names no features is taken to have them all
		assertTrue(DataController.deviceHasFeature(device("1", "a", null), FEATURE.FEATURE_STEREO_PAIR));
	}

	@Test
	public void toInetAddressTakesFirstOctetFromLowestByte() throws Throwable {
		// 0x0101A8C0 read from its lowest byte up gives C0=192, A8=168, 01, 01, so 192.168.1.1.
		assertEquals("192.168.1.1", NetworkHelper.toInetAddress(0x0101A8C0).getHostAddress());
		// With the top byte set the int is negative (0xFF00007F), and that byte still comes out as
		// the last octet, 255.
		assertEquals("127.0.0.255", NetworkHelper.toInetAddress((0x0100007F & 0x00FFFFFF) | ~0x00FFFFFF).getHostAddress());
	}
}
