/*
 * Receives broadcasts, but onReceive is empty, so any delivered intent has no effect.
 */
package com.mimenex.bravow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkMonitor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
