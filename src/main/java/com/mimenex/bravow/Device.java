/*
 * Mutable string record of one device. DISCO fills the identity fields from discovery replies, and
 * ApActivity reads the wireless fields to prefill its form.
 */
package com.mimenex.bravow;

public class Device {
	public String fwver;
	public String name;
	public String hwid;
	public String model;
	public String vendor;
	public String ip;
	public String pcau;
	public String group;
	public String pair;
	public String feature;
	public String volume;
	public String deny_interrupt;
	public String play_password;
	public String wlan_mode;
	public String encrypt;
	public String ssid;
	public String psk_value;
	public String wepkey_value;
	public String dhcp;
	public String def_ssid;
}
