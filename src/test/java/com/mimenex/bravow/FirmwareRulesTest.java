/*
 * Checks DataController's firmware version rules against a fixed latest version, v1.2.3.4.
 */
package com.mimenex.bravow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirmwareRulesTest {

	@Test
	public void latestAndUpgrade() {
		DataController.mLatestFwVer = "v1.2.3.4";
		assertTrue(DataController.isLatestFW("v1.2.3.4"));
		// Fields compare as numbers, so leading zeros make no difference.
		assertTrue(DataController.isLatestFW("v01.2.3.04"));
		assertFalse(DataController.isNeedToUpgradeFW("v1.2.3.4"));

		assertFalse(DataController.isLatestFW("v1.2.2.9"));
		assertTrue(DataController.isNeedToUpgradeFW("v1.2.2.9"));

		// A version above the latest counts as neither the latest nor in need of an upgrade.
		assertFalse(DataController.isLatestFW("v1.3.0.0"));
		assertFalse(DataController.isNeedToUpgradeFW("v1.3.0.0"));

		// a missing field counts below any value
		assertFalse(DataController.isLatestFW("v1.2.3"));
		assertTrue(DataController.isNeedToUpgradeFW("v1.2.3"));
	}
}
