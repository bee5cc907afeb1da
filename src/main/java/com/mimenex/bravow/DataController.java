/*
 * Holds the app's shared state in static fields: discovered devices, scanned access points, the
 * selected device and the latest firmware version. init must run before the count, get, add and
 * sort helpers, which use the lists without null checks. Adds merge by bssid or hwid, so repeated
 * scans update entries in place. The class also compares dotted firmware versions and checks SSID
 * and key lengths for the settings form.
 */
package com.mimenex.bravow;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

public class DataController {
	public static boolean mIsDiscovering;

	public static boolean mIsListOfDeviceDirty;

	public static LinkedList<Device> mListOfDevice;

	public static LinkedList<AP> mListOfAp;

	public static Device mDevice;

	public static String mLatestFwVer = "v0.0.0.0";

	public static String mLatestFwUrl = "";

	/**
	 * Returns numeric field `field` of a dotted version after dropping a leading v and one leading
	 * zero. An empty field gives 0, and a field past the end gives -1. For "v1.02.3", field 0 is
	 * 1, field 1 is 2 and field 3 is -1. Non-numeric text throws NumberFormatException.
	 */
	public static int valueOfFwVer(String fwver, int field) {
		String[] fields;
		int value;
		
		fields = fwver.split("\\.");

		if (field >= fields.length) {
			value = -1;
		} else {
			fields[field] = fields[field].replaceAll("^v", "");
			fields[field] = fields[field].replaceAll("^0", "");

			if (fields[field].length() == 0) {
				value = 0;
			} else {
				value = Integer.valueOf(fields[field]);
			}
		}
		return (value);
	}

	public static boolean isLatestFW(String fwver) {
		return (valueOfFwVer(mLatestFwVer, 0) == valueOfFwVer(fwver, 0)
				&& valueOfFwVer(mLatestFwVer, 1) == valueOfFwVer(fwver, 1)
				&& valueOfFwVer(mLatestFwVer, 2) == valueOfFwVer(fwver, 2) && valueOfFwVer(
				mLatestFwVer, 3) == valueOfFwVer(fwver, 3));
	}

	public static boolean isNeedToUpgradeFW(String fwver) {
		boolean result = false;
		for (int i = 0; i < 4; i++) {
			if (valueOfFwVer(mLatestFwVer, i) > valueOfFwVer(fwver, i)) {
				result = true;
				break;
			} else if (valueOfFwVer(mLatestFwVer, i) < valueOfFwVer(fwver, i)) {
				break;
			}
		}
		return result;
	}

	public static void init() {
		if (mListOfDevice == null) {
			mListOfDevice = new LinkedList<Device>();
		}
		if (mListOfAp == null) {
			mListOfAp = new LinkedList<AP>();
		}
	}

	// For WiFi
	public static void apRemoveAll() {
		if (mListOfAp != null)
			mListOfAp.clear();
	}

	public static int apCount() {
		return (mListOfAp.size());
	}

	public static AP getAp(int position) {
		return (mListOfAp.get(position));
	}

	/**
	 * A bssid already present, compared case-insensitively, is updated in place at its position
	 * instead of being added twice.
	 */
	public static void apAdd(AP ap) {
		Iterator<AP> itr = mListOfAp.iterator();

		while (itr.hasNext()) {
			AP _ap = itr.next();

			if (_ap.bssid.equalsIgnoreCase(ap.bssid)) {
				_ap.ssid = ap.ssid;
				_ap.encrypt = ap.encrypt;
				_ap.wpa_cipher = ap.wpa_cipher;
				_ap.wpa2_cipher = ap.wpa2_cipher;
				_ap.rssi = ap.rssi;
				return;
			}
		}
		mListOfAp.add(ap);
	}

	/**
	 * Reads entries ap0, ap1, ... until getVal returns null, so numbering must be contiguous;
	 * entries with fewer than five comma fields are skipped. The SSID is everything after the
	 * fifth comma, so it may contain commas. For "aa,no,x,y,3,My,Net" the offset is 3+3+2+2+2=12
	 * and the SSID is "My,Net".
	 */
	public static void apListParser(String ap_list) {
		XML xml;
		String str;
		int idx = 0;

		for (;;) {
			xml = new XML(ap_list);
			str = xml.getVal(String.format("ap%d", idx));
			if (str == null)
				return;
			String[] items = str.split(",");
			int items_len = items.length;
			if (items_len < 5) {
				idx++;
				continue;
			}
			AP ap;

			ap = new AP();
			ap.bssid = items[0];
			ap.encrypt = items[1];
			ap.wpa_cipher = items[2];
			ap.wpa2_cipher = items[3];
			ap.rssi = items[4];

			int i, p;
			for (i = 0, p = 0; i < 5; i++) {
				p += (items[i].length() + 1);
			}
			ap.ssid = str.substring(p);
			apAdd(ap);
			idx++;
		}
	}

	// Parses the AP list without storing the entries
	public static void WiFIapListCheck(String ap_list) {
		XML xml;
		String str;
		int idx = 0;

		for (;;) {
			xml = new XML(ap_list);
			str = xml.getVal(String.format("ap%d", idx));
			if (str == null)
				return;
			String[] items = str.split(",");
			int items_len = items.length;
			if (items_len < 5) {
				idx++;
				continue;
			}
			AP ap;

			ap = new AP();
			ap.bssid = items[0];
			ap.encrypt = items[1];
			ap.wpa_cipher = items[2];
			ap.wpa2_cipher = items[3];
			ap.rssi = items[4];

			int i, p;
			for (i = 0, p = 0; i < (items_len - 1); i++) {
				p += (items[i].length() + 1);
			}
			ap.ssid = str.substring(p);
			idx++;
		}
	}

	// For Devices
	public static void deviceRemoveAll() {
		if (mListOfDevice != null)
			mListOfDevice.clear();
	}

	public static int deviceCount() {
		return (mListOfDevice.size());
	}

	public static Device getDevice(int position) {
		return (mListOfDevice.get(position));
	}

	public static Device getDeviceByHwid(String hwid) {
		Iterator<Device> itr = mListOfDevice.iterator();
		Device device;

		while (itr.hasNext()) {
			device = itr.next();
			if (hwid.equalsIgnoreCase(device.hwid)) {
				return (device);
			}
		}
		return (null);
	}

	/**
	 * When the hwid already exists (compared case-insensitively), that entry's ten discovery
	 * fields, ip included, are overwritten. Its other fields, such as wlan_mode, keep their
	 * values.
	 */
	public static void deviceAdd(Device device) {
		Iterator<Device> itr = mListOfDevice.iterator();

		while (itr.hasNext()) {
			Device _device = itr.next();

			if (_device.hwid.equalsIgnoreCase(device.hwid)) {
				_device.fwver = device.fwver;
				_device.name = device.name;
				_device.ip = device.ip;
				_device.pcau = device.pcau;
				_device.model = device.model;
				_device.vendor = device.vendor;
				_device.group = device.group;
				_device.pair = device.pair;
				_device.volume = device.volume;
				_device.feature = device.feature;

				return;
			}
		}
		mListOfDevice.add(device);
	}

	/**
	 * Orders devices by name with the default-locale Collator.
	 */
	public static void deviceSort() {
		Collections.sort(mListOfDevice, new Comparator<Device>() {
			public int compare(Device o1, Device o2) {
				return (Collator.getInstance().compare(o1.name, o2.name));
			}
		});
	}

	/**
	 * A device without a feature string is treated as having every feature. Otherwise the decimal
	 * string is tested as a bit mask, so "5" has bits 1 and 4.
	 */
	public static boolean deviceHasFeature(Device device, int feature) {
		if (device.feature == null) {
			return (true);
		} else if ((Integer.parseInt(device.feature) & feature) != 0) {
			return (true);
		} else {
			return (false);
		}
	}

	public static boolean isHexChar(char c) {
		return ("0123456789abcdefABCDEF".indexOf(c) >= 0);
	}

	public static boolean isHexStr(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!isHexChar(s.charAt(i))) {
				return (false);
			}
		}
		return (true);
	}

	public static boolean isValidWepKey(String key) {
		int len = key.length();

		if ((len == 5) || (len == 13)) {
			return (true);
		} else if ((len == 10) || (len == 26)) {
			return (isHexStr(key));
		}
		return (false);
	}

	/**
	 * Accepts 8 to 63 characters of any kind, or exactly 64 hex digits.
	 */
	public static boolean isValidWpaKey(String key) {
		int len = key.length();

		if ((len >= 8) && (len < 64)) {
			return (true);
		} else if (len == 64) {
			return (isHexStr(key));
		}
		return (false);
	}

	/**
	 * Accepts 1 to 32 Java characters; length is not measured in bytes.
	 */
	public static boolean isValidSsid(String ssid) {
		int len = ssid.length();

		return ((len > 0) && (len <= 32));
	}
}
