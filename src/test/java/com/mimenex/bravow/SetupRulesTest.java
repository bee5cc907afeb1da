/*
 * Plain JUnit checks of the XML tag reader, the access point list parser, and the SSID and key
 * length rules.
 */
package com.mimenex.bravow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SetupRulesTest {

	@Test
	public void xmlGetVal() {
		XML xml = new XML("<config><ssid>Home Net</ssid><dhcp>2</dhcp></config>");
		assertEquals("Home Net", xml.getVal("ssid"));
		// A tag that is absent yields null, not an empty string.
		assertNull(xml.getVal("encrypt"));
	}

	@Test
	public void apListParserSkipsShortEntriesAndUpdatesKnownBssid() {
		DataController.init();
		DataController.apRemoveAll();
		// ap1 has four comma fields instead of six, so it is skipped and two entries remain.
		DataController.apListParser("<ap0>aa:01,no,,,3,Cafe</ap0><ap1>aa:02,WEP,,1</ap1><ap2>aa:03,WPA2,,aes,2,My Net</ap2>");
		assertEquals(2, DataController.apCount());
		AP cafe = DataController.getAp(0);
		assertEquals("Cafe", cafe.ssid);
		assertEquals("My Net", DataController.getAp(1).ssid);

		// BSSID AA:01 matches aa:01 regardless of case, so the same AP object is updated with the
		// new encryption, rssi and SSID.
		DataController.apListParser("<ap0>AA:01,WPA,tkip,,1,Cafe 2</ap0>");
		assertEquals(2, DataController.apCount());
		assertSame(cafe, DataController.getAp(0));
		assertEquals("Cafe 2", cafe.ssid);
		assertEquals("WPA", cafe.encrypt);
		assertEquals("1", cafe.rssi);

		// Commas after the fifth field stay part of the SSID, an empty SSID is kept as empty text,
		// and aa:02, not stored before, is appended at index 2.
		DataController.apListParser("<ap0>aa:01,WPA2,,aes,3,Cafe, Bar</ap0><ap1>aa:02,WPA,tkip,,0,</ap1>");
		assertEquals("Cafe, Bar", cafe.ssid);
		assertEquals("", DataController.getAp(2).ssid);
	}

	@Test
	public void ssidAndKeyLengths() {
		assertFalse(DataController.isValidSsid(""));
		assertTrue(DataController.isValidSsid("a"));
		assertTrue(DataController.isValidSsid("x".repeat(32)));
		assertFalse(DataController.isValidSsid("x".repeat(33)));

		// WEP keys are 5 or 13 characters, or 10 or 26 hex digits, so six characters fail, and so
		// does a ten-character key containing a g.
		assertTrue(DataController.isValidWepKey("abcde"));
		assertTrue(DataController.isValidWepKey("x".repeat(13)));
		assertTrue(DataController.isValidWepKey("0123456789"));
		assertFalse(DataController.isValidWepKey("012345678g"));
		assertTrue(DataController.isValidWepKey("0123456789abcdefABCDEF0123"));
		assertFalse(DataController.isValidWepKey("abcdef"));

		// WPA keys take 8 to 63 characters, or exactly 64 hex digits.
		assertFalse(DataController.isValidWpaKey("x".repeat(7)));
		assertTrue(DataController.isValidWpaKey("x".repeat(8)));
		assertTrue(DataController.isValidWpaKey("x".repeat(63)));
		assertTrue(DataController.isValidWpaKey("0a".repeat(32)));
		assertFalse(DataController.isValidWpaKey("0g".repeat(32)));
		assertFalse(DataController.isValidWpaKey("x".repeat(65)));
	}
}
