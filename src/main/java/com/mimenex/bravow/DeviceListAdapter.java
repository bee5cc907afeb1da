/*
 * Shows the devices held by DataController as list rows in one of several modes, picked by the
 * static mAdapter, which must be set before getView runs. getView inflates a layout only for a new
 * row, then binds it for the current mode: a setup row whose arrow opens the device's web page, a
 * group checkbox, a left/right channel spinner, or a volume seek bar. Spinner and seek bar changes
 * reach the fragment's apply_channel_setting and apply_volume_setting through two inner listeners.
 * isEnabled repeats the feature checks, so rows of devices without group or stereo-pair support
 * cannot be selected.
 */
package com.mimenex.bravow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class DeviceListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Activity mActivity;
	/** The plain text colours, given back to a reused row that an earlier bind greyed out. */
	private ColorStateList mTextColors;
	/**
	 * Receives the channel and volume changes made in spinner and seek bar rows.
	 */
	private SubActivity.PlaceholderFragment mFragment;
	/**
	 * Values for mAdapter; each selects the layout and binding that getView uses.
	 */
	static final int DEVICE_SETUP = 1;
	static final int MULTI_ROOM = 2;
	static final int STEREO_PAIR = 3;
	static final int VOLUME_CONTROL = 4;
	static final int QUICK_CONNECTING = 5;
	private ImageView multipic;
	/**
	 * Static, so one mode applies to every instance of this adapter; getView and isEnabled compare
	 * it against the constants above.
	 */
	public static int mAdapter;

	public DeviceListAdapter(Activity a, SubActivity.PlaceholderFragment f) {
		mActivity = a;
		mFragment = f;
		mInflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTextColors = new TextView(a).getTextColors();
	}

	public int getCount() {
		// Row count and row data both come from DataController, so a row position is the index
		// passed to DataController.getDevice.
		return DataController.deviceCount();
	}

	public Object getItem(int position) {
		return DataController.getDevice(position);
	}

	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled view is reused as it is and keeps the layout of the mode it was built for; a
		// layout is inflated only when none is offered.
		if (convertView == null) {
			if (mAdapter == DEVICE_SETUP)
				v = mInflater.inflate(R.layout.device_setup_list_item, null);
			else if (mAdapter == MULTI_ROOM)
				v = mInflater.inflate(R.layout.multi_room_list_item, null);
			else if (mAdapter == STEREO_PAIR)
				v = mInflater.inflate(R.layout.stereo_pair_list_item, null);
			else if (mAdapter == VOLUME_CONTROL)
				v = mInflater.inflate(R.layout.volume_control_list_item, null);
		}
		// Fetched by position on every bind, so a reused row shows the device now at that
		// position.
		Device device = DataController.getDevice(position);

		if (mAdapter == DEVICE_SETUP) {
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			txtName.setText(device.name);
			TextView txtIp = (TextView) v.findViewById(R.id.txtIp);
			txtIp.setText("IP: " + device.ip);

			ImageView imageView = (ImageView) v
					.findViewById(R.id.imgAccessoryDisclosure);
			// The click handler reads the position back from this tag, so each rebind of a
			// recycled row points the arrow at its new device.
			imageView.setTag(position);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					Device device = DataController.getDevice(pos);
					// Wraps the device's ip as an http URL with a trailing slash and leaves it to
					// whichever app handles ACTION_VIEW.
					Uri uri = Uri.parse("http://" + device.ip + "/");

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mActivity.startActivity(intent);
				}
			});
		} else if (mAdapter == MULTI_ROOM) {
			CheckedTextView chkGroup = (CheckedTextView) v
					.findViewById(R.id.chkGroup);
			chkGroup.setText(device.name);

			// The icon follows group membership: enabled when device.group is set, disabled when
			// it is null, and cleared for devices without group support.
			ImageView multipic = (ImageView) v.findViewById(R.id.imageView1);
			if (DataController.deviceHasFeature(device, FEATURE.FEATURE_GROUP)) {
				chkGroup.setEnabled(true);
				chkGroup.setChecked(device.group != null);
				System.out.println("device.group=" + device.group);
				if (device.group == null)
					multipic.setImageResource(R.drawable.multi_room_disabled);
				else
					multipic.setImageResource(R.drawable.multi_room_enabled);
			} else {
				// Unchecking as well as disabling matters because a recycled row may still show
				// the previous device's check.
				chkGroup.setChecked(false);
				chkGroup.setEnabled(false);
				multipic.setImageDrawable(null);
			}
		} else if (mAdapter == STEREO_PAIR) {
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			txtName.setText(device.name);

			Spinner spnChannel = (Spinner) v.findViewById(R.id.spnChannel);
			// A new adapter over R.array.channel is built on every bind; the code below maps pair
			// null, "L" and "R" to indices 0, 1 and 2.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(mActivity, R.array.channel,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnChannel.setAdapter(adapter);
			// the prompt carries the device's hardware id for the listener
			spnChannel.setPrompt(device.hwid);

			if (DataController.deviceHasFeature(device,
					FEATURE.FEATURE_STEREO_PAIR)) {
				spnChannel.setEnabled(true);
				txtName.setEnabled(true);
				// A fresh listener on each bind starts with its own first-time flag and last
				// position for this row's device.
				spnChannel.setOnItemSelectedListener(new myItemSelectedListener(
						mFragment, spnChannel));
				if (device.pair == null)
					spnChannel.setSelection(0);
				else if (device.pair.equals("L"))
					spnChannel.setSelection(1);
				else if (device.pair.equals("R"))
					spnChannel.setSelection(2);
				else
					System.out.println("Invalid pair value!");
			} else {
				// Devices without stereo-pair support show index 0, with the spinner and name
				// disabled and no listener attached here.
				spnChannel.setSelection(0);
				spnChannel.setEnabled(false);
				txtName.setEnabled(false);
			}
		} else if (mAdapter == VOLUME_CONTROL) {

			TextView dev_name = (TextView) v.findViewById(R.id.txtName);
			ImageView vol_img = (ImageView) v.findViewById(R.id.Volume_image);
			dev_name.setText(device.name);
			SeekBar seekBar = (SeekBar) v.findViewById(R.id.seekBar1);

			TextView vol_num = (TextView) v.findViewById(R.id.volumeNumber);

			System.out.println("##@@@@@@volume =" + device.volume);

			// With no volume value the row is greyed out, the bar is pinned at 0 and disabled, and
			// the label reads 0/max, e.g. 0/100 for a bar whose max is 100.
			if (device.volume == null) {
				dev_name.setTextColor(Color.rgb(128, 128, 128));
				seekBar.setProgress(0);
				seekBar.setEnabled(false);
				vol_num.setText("0/" + seekBar.getMax());
				vol_num.setTextColor(Color.rgb(128, 128, 128));

				vol_img.setImageResource(R.drawable.vol_gray);

			} else {

				// device.volume must hold a decimal integer string, since Integer.valueOf throws
				// NumberFormatException on anything else.
				int vol = Integer.valueOf(device.volume);
				seekBar.setProgress(vol);
				seekBar.setEnabled(true);

				vol_num.setText(vol + "/" + seekBar.getMax());
				dev_name.setTextColor(mTextColors);
				vol_num.setTextColor(mTextColors);
				// Clears the grey icon that an earlier null-volume bind may have left on this
				// recycled row.
				vol_img.setImageDrawable(null);

				// The listener gets the number label so it can update the text while dragging, and
				// the hwid so it can look up the device.
				seekBar.setOnSeekBarChangeListener(new VolumeSeekBarChangeListener(
						mFragment, vol_num, device.hwid));
			}

		}
		return v;
	}

	/**
	 * Setup rows, volume rows and any other mode stay enabled; group and stereo rows are enabled
	 * only for devices with the matching feature.
	 */
	public boolean isEnabled(int position) {
		boolean result = true;
		if (mAdapter == DEVICE_SETUP)
			result = true;
		else if (mAdapter == MULTI_ROOM) {
			Device d = DataController.getDevice(position);
			result = DataController.deviceHasFeature(d, FEATURE.FEATURE_GROUP);
		} else if (mAdapter == STEREO_PAIR) {
			Device d = DataController.getDevice(position);
			result = DataController.deviceHasFeature(d,
					FEATURE.FEATURE_STEREO_PAIR);
		}
		return result;
	}

	/**
	 * Forwards a user's channel pick to the fragment, skipping the callback caused by the initial
	 * programmatic selection and any repeat of the position it last reported.
	 */
	private class myItemSelectedListener implements
			AdapterView.OnItemSelectedListener {
		private SubActivity.PlaceholderFragment mFragment;

		private Spinner mSpinner;
		private boolean mFirstTime = true;
		/**
		 * Starts at 0 but is compared only once mFirstTime is false, when it already holds the
		 * first reported position.
		 */
		private int mLastPosition;

		public myItemSelectedListener(SubActivity.PlaceholderFragment fragment,
				Spinner spinner) {
			mFragment = fragment;
			mSpinner = spinner;
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// the first call comes from the initial setSelection, not the user; a bind or a pick
			// can report the same position twice, and only the first report counts
			boolean repeat = !mFirstTime && position == mLastPosition;
			// Recorded before the branch, so even the skipped first callback sets the baseline for
			// the repeat check.
			mLastPosition = position;
			if (mFirstTime) {
				mFirstTime = false;
			} else if (!repeat) {
				// getDeviceByHwid may return null, and then the pick is dropped.
				Device device = DataController.getDeviceByHwid(mSpinner
						.getPrompt().toString());
				if (device != null) {
					
					// Only a change from the stored pairing is sent: with no pair, position 0 is
					// ignored; with pair "L", position 1 is ignored while 0 or 2 calls
					// apply_channel_setting.
					if (device.pair == null) {
						if (position != 0) {
							mFragment.apply_channel_setting(device, position);
						}
					} else {
						
						// A pair value other than "L" or "R" never sends a change.
						if ((device.pair.equals("L") && position != 1)
								|| (device.pair.equals("R") && position != 2)) {
							mFragment.apply_channel_setting(device, position);
						}
					}
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	/**
	 * Shows the live value while the bar moves, and sends the final value to the fragment when the
	 * touch ends.
	 */
	private class VolumeSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		Device device; 
		private SubActivity.PlaceholderFragment mFragment;
		private TextView volumenumber;
		private String DeviceHWID;
		
		public VolumeSeekBarChangeListener(SubActivity.PlaceholderFragment fragment,
				TextView volnum,String HWID) {
			mFragment = fragment;
			DeviceHWID=HWID;
			volumenumber=volnum;
			// Resolved once when the row is bound and reused for every later drag on this bar.
			device = DataController.getDeviceByHwid(DeviceHWID);
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Updates the label on every progress change, made by the user or not, e.g. progress
			// 37 with max 100 reads 37/100.
			volumenumber.setText(progress + "/" + seekBar.getMax());

			
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {

			volumenumber.setText(seekBar.getProgress() + "/"
					+ seekBar.getMax());

			int vol = seekBar.getProgress();
			System.out.println("@@@@@@vol = " + vol);

			// The value is sent only when the touch ends, not on each step, and then stored back
			// in device.volume as a string, so the next bind of the row shows it.
			mFragment.apply_volume_setting(device, vol);
			device.volume = Integer.toString(vol);

		}
	}
}
