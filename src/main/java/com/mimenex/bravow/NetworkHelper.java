/*
 * Static Wi-Fi checks that leave their results in shared static fields. isWiFiConnected stores the
 * device's IPv4 address and its subnet broadcast address when Wi-Fi is connected. Both checks
 * store a localized reason in mErrorMessage when they return false. Addresses are kept as the ints
 * from DhcpInfo, lowest byte first, and toInetAddress turns them into InetAddress objects.
 * mErrorMessage keeps the last failure and is not cleared on success.
 */
package com.mimenex.bravow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

public class NetworkHelper {

	public static String mErrorMessage;
	public static int mIpAddress = 0;
	public static int mBroadcastAddress = 0;
	
	public static InetAddress toInetAddress(int address) 
			throws Throwable {
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			// Byte k takes bits 8k to 8k+7, so the low byte becomes the first octet; for example
			// 0x0101A8C0 becomes 192.168.1.1.
			quads[k] = (byte)((address >> (k * 8)) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

    
    public static boolean isWiFiConnected(Context context) {
    	
    	boolean connected = true;

    	WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	
        // is Wifi enabled?
        if (wifi.isWifiEnabled()) {
        	
	           // is Wifi connected?
	        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        if (info != null) {
	        	if (info.getType() == ConnectivityManager.TYPE_WIFI) {
	        		if (info.getState() == NetworkInfo.State.CONNECTED) {
		        		DhcpInfo dhcp = wifi.getDhcpInfo();
	        			// set broadcast address
		        		mIpAddress = dhcp.ipAddress;
		        		// Sets every host bit to one: an address of 0x0101A8C0 with netmask
		        		// 0x00FFFFFF gives 0x0001A8C0 | 0xFF000000 = 0xFF01A8C0, which is
		        		// 192.168.1.255.
		        		mBroadcastAddress = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		        		System.out.printf("ipAddress = 0x%08x\n", mIpAddress);
		        		System.out.printf("netmask   = 0x%08x\n", mBroadcastAddress);
	        		}
	        		else {
		        		connected = false;
		        		mErrorMessage = context.getString(R.string.wifi_is_disconnected);
		        	}
	        	}
	        	else {
	        		connected = false;
	        		mErrorMessage = context.getString(R.string.wifi_is_disconnected);
	        	}
	        }
	        else {
	       		connected = false;
        		mErrorMessage = context.getString(R.string.wifi_is_disconnected);
	        }
	            
        }
        else {
    		connected = false;
    		mErrorMessage = context.getString(R.string.wifi_is_disabled);
    	}
       
        return connected;
        
    }

	
	/**
	 * Returns true only when the active network is Wi-Fi and connected; it sends no request, so it
	 * reports link state rather than whether any host can be reached.
	 */
	public static boolean isInternetAccessible(Context context) {
		
		boolean accessible = true;
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				if (info.isConnected()) {
					System.out.printf("isInternetAccessible: YES\n");
				}
				else {
					accessible = false;
					System.out.printf("isInternetAccessible: NO\n");
					mErrorMessage = context.getString(R.string.internet_is_not_accessible);
				}
			}
			else {
				accessible = false;
				System.out.printf("isInternetAccessible: NO\n");
				mErrorMessage = context.getString(R.string.internet_is_not_accessible);
			}
		}
		else {
			accessible = false;
			System.out.printf("isInternetAccessible: NO\n");
			mErrorMessage = context.getString(R.string.internet_is_not_accessible);
		}
		
		return accessible;
	}
	
}
