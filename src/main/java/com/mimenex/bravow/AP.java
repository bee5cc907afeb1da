/*
 * Plain string record for one scanned access point, filled by DataController.apListParser.
 */
package com.mimenex.bravow;

public class AP {
	public String bssid;
	public String encrypt;
	public String ssid;
	public String wpa_cipher;
	public String wpa2_cipher;
	public String rssi;
}
