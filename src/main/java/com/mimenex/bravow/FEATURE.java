/*
 * Feature codes that the device list checks through DataController.deviceHasFeature.
 */
package com.mimenex.bravow;

public class FEATURE {
	public static final int FEATURE_GROUP = 8;
	public static final int FEATURE_STEREO_PAIR = 16;
}
