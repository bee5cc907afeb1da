/*
 * Feeds a list view from DataController's shared AP list, reading the count and rows live. The
 * list must exist (DataController.init), and the adapter must be notified after the list changes.
 * Each row shows the SSID, a lock icon and a signal icon.
 */
package com.mimenex.bravow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ApListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	public ApListAdapter(Activity activity) {
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return (DataController.apCount());
	}

	public Object getItem(int position) {
		return (DataController.getAp(position));
	}

	/**
	 * Ids are positions, so they are not stable across list changes.
	 */
	public long getItemId(int position) {
		return (position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		AP ap;

		if (convertView == null) {
			v = mInflater.inflate(R.layout.ap_list_item, null);
		}

		ap = DataController.getAp(position);

		TextView txtSsid = (TextView) v.findViewById(R.id.txtSsid);
		txtSsid.setText(ap.ssid);

		ImageView imgLock = (ImageView) v.findViewById(R.id.imgLock);
		// Only encrypt "no" counts as open.
		if (ap.encrypt.equals("no")) {
			imgLock.setImageResource(R.drawable.unlock);
		} else {
			imgLock.setImageResource(R.drawable.lock);
		}

		ImageView imgRssi = (ImageView) v.findViewById(R.id.imgRssi);
		
		// rssi "0" to "2" pick levels 0 to 2; any other string shows level 3.
		if (ap.rssi.equals("0")) {
			imgRssi.setImageResource(R.drawable.wifi_lv0);
		} else if (ap.rssi.equals("1")) {
			imgRssi.setImageResource(R.drawable.wifi_lv1);
		} else if (ap.rssi.equals("2")) {
			imgRssi.setImageResource(R.drawable.wifi_lv2);
		} else {
			imgRssi.setImageResource(R.drawable.wifi_lv3);
		}

		return (v);
	}
}
