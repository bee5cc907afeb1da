/*
 * Lists discovered devices in one mode, taken from the static DeviceListAdapter.mAdapter: device
 * setup, multi-room, stereo pair, volume control or quick connecting. It also sends per-device
 * settings. The fragment runs a DISCO worker thread to find devices when DataController holds
 * none. It runs an HTTP worker thread to post group, channel or volume forms to one device. Each
 * thread is watched by a Runnable that reposts itself on the fragment's Handler every 100 ms until
 * the thread terminates. Discovery results are sorted and bound to the list, and a successful post
 * updates the shared Device fields before the list is redrawn.
 */
package com.mimenex.bravow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SubActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub);
		// The title follows the shared mode. QUICK_CONNECTING has no case here, so it and any
		// unknown value only log a message and keep the default title.
		switch (DeviceListAdapter.mAdapter) {
		case DeviceListAdapter.DEVICE_SETUP:
			this.setTitle(getString(R.string.device_setup));
			break;
		case DeviceListAdapter.MULTI_ROOM:
			this.setTitle(getString(R.string.multi_room));
			break;
		case DeviceListAdapter.STEREO_PAIR:
			this.setTitle(getString(R.string.stereo_pair));
			break;
		case DeviceListAdapter.VOLUME_CONTROL:
			this.setTitle(getString(R.string.volume_control));
			break;
		default:
			System.out.println("[UNKNOWN!!!]");
			break;
		}
		// The fragment is added only on first creation, so a restored fragment is not duplicated.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sub, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			System.out.println("action_refresh pressed");
			// The cast assumes the container holds this PlaceholderFragment. A refresh uses the
			// non-silent path, which checks Wi-Fi and shows a progress dialog.
			PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager()
					.findFragmentById(R.id.container);
			fragment.start_disco(false);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		private DISCO disco;
		private ListView listview;
		private HTTP http;
		private Device mDevice;
		/**
		 * Holds the group state requested by the last multi-room tap: true to join, false to
		 * leave. http_success_callback reads it once the post succeeds.
		 */
		private boolean mNewGroup;
		/**
		 * Holds the requested stereo channel: 0 clears the pair, 1 selects the left side, and any
		 * other value selects the right.
		 */
		private int mNewChannel;
		private int mAdapter;
		private ProgressDialog dlgWait = null;
		private Handler handler = new Handler();
		/**
		 * true from start_disco until disco_done, which keeps two discoveries from overlapping.
		 */
		private boolean mDiscovering = false;
		/**
		 * Records whether the running discovery skipped the progress dialog, so that the poll
		 * knows whether to close it.
		 */
		private boolean mDiscoveringInSilent = false;

		public PlaceholderFragment() {

		}

		/**
		 * The view must already exist, since the screen is kept on for as long as the dialog is
		 * open.
		 */
		private void startWait(String title, String message) {
			dlgWait = ProgressDialog.show(getActivity(), title, message, false);
			this.getView().setKeepScreenOn(true);
		}

		/**
		 * Does nothing when no dialog is open, so calling it after a volume post or a silent
		 * discovery does no harm.
		 */
		private void stopWait() {
			if (dlgWait != null) {
				this.getView().setKeepScreenOn(false);
				dlgWait.dismiss();
				dlgWait = null;
			}
		}

		private void http_fail_callback() {
			if (mAdapter == DeviceListAdapter.DEVICE_SETUP) {
			} else if (mAdapter == DeviceListAdapter.MULTI_ROOM) {
				
			} else if (mAdapter == DeviceListAdapter.STEREO_PAIR) {

			} else if (mAdapter == DeviceListAdapter.VOLUME_CONTROL) {

			}
			// Every mode gets the same error dialog. Pressing OK only dismisses it and leaves the
			// list screen open.
			AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(
					getActivity());
			alertDlgBldr.setTitle(getString(R.string.error));
			alertDlgBldr.setMessage(getString(R.string.failure));
			alertDlgBldr.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDlg = alertDlgBldr.create();
			alertDlg.show();
		}

		private void http_success_callback() {
			if (mAdapter == DeviceListAdapter.DEVICE_SETUP) {

			} else if (mAdapter == DeviceListAdapter.MULTI_ROOM) {
				// Joining sets group to "receiver"; leaving sets it to null.
				mDevice.group = mNewGroup ? "receiver" : null;
			} else if (mAdapter == DeviceListAdapter.STEREO_PAIR) {
				// Channel 0 clears only the pair and leaves group unchanged. Channel 1 sets
				// "receiver" with "L", and any other channel sets "receiver" with "R".
				if (mNewChannel == 0) {
					mDevice.pair = null;
				} else if (mNewChannel == 1) {
					mDevice.group = "receiver";
					mDevice.pair = "L";
				} else {
					mDevice.group = "receiver";
					mDevice.pair = "R";
				}
			} else if (mAdapter == DeviceListAdapter.VOLUME_CONTROL) {

			}
			// Forces the visible rows to be redrawn after the Device fields have changed.
			listview.invalidateViews();
		}

		// Polls the HTTP thread until it has terminated, then handles the result.
		private Runnable http_callback = new Runnable() {
			@Override
			public void run() {
				if (!isAdded())
					return;
				if (http.getState() == Thread.State.TERMINATED) {
					System.out.println("http_callback done");
					http.interrupt();
					try {
						http.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The dialog is closed before the result is handled, so any error dialog
					// appears on its own.
					stopWait();
					if (http.getResponseCode() == 200) {
						System.out.println("http success");
						http_success_callback();
					} else {
						System.out.println("http failed!");
						http_fail_callback();
					}
				} else {
					System.out.println("http_callback...");
					handler.postDelayed(this, 100);
				}
			}
		};

		@SuppressLint("DefaultLocale")
		void apply_volume_setting(Device device, int NewVolume) {
			mDevice = device;
			String url = String.format("http://%s/boafrm/formVolume",
					mDevice.ip);
			String content = String.format("volume=%d&apply=Apply",
					NewVolume);
			http = new HTTP(http_callback);
			http.post(url, content, 5000, handler);
			http.start();
		}

		@SuppressLint("DefaultLocale")
		private void apply_group_setting() {
			startWait(getString(R.string.applying),
					getString(R.string.please_wait));
			String url = String.format("http://%s/boafrm/formGroup",
					mDevice.ip);
			// The flag is sent as a number: group=1 to join and group=0 to leave.
			String content = String.format("group=%d&apply=Apply",
					mNewGroup ? 1 : 0);
			http = new HTTP(http_callback);
			http.post(url, content, 5000, handler);
			http.start();
		}

		@SuppressLint("DefaultLocale")
		void apply_channel_setting(Device device, int channel) {
			startWait(getString(R.string.applying),
					getString(R.string.please_wait));
			mDevice = device;
			mNewChannel = channel;
			String url = String.format("http://%s/boafrm/formGroup",
					device.ip);
			String content;
			// Channel 0 sends only "channel=0&apply=Apply". Any other channel also sends group=1,
			// so channel 2 produces "group=1&channel=2&apply=Apply".
			if (channel == 0) {
				content = String.format("channel=%d&apply=Apply", channel);
			} else {
				content = String.format("group=1&channel=%d&apply=Apply",
						channel);
			}
			http = new HTTP(http_callback);
			http.post(url, content, 5000, handler);
			http.start();
		}

		/**
		 * Sorting comes before the list is rebuilt, so rows appear in sorted order. The busy flags
		 * are cleared last.
		 */
		private void disco_done() {
			DataController.deviceSort();
			update_device_list();
			mDiscovering = false;
			DataController.mIsDiscovering = false;
		}

		// Polls the discovery thread until it has terminated, then updates the list.
		private Runnable disco_callback = new Runnable() {
			@Override
			public void run() {
				if (!isAdded())
					return;
				if (disco.getState() == Thread.State.TERMINATED) {
					System.out.println("disco_callback done");
					disco.interrupt();
					try {
						disco.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					disco_done();
					// Only a non-silent discovery opened a dialog, so only that case closes it.
					if (!mDiscoveringInSilent) {
						stopWait();
					}
				} else {
					System.out.println("disco_callback...");
					handler.postDelayed(this, 100);
				}
			}
		};

		void start_disco(boolean silent) {
			// A second request while discovery is running is only logged and is not queued.
			if (mDiscovering) {
				System.out.println("discover is busy now!");
			} else {
				// The silent path skips both the Wi-Fi check and the progress dialog.
				if (silent) {
					DataController.mIsDiscovering = true;
					mDiscovering = true;
					mDiscoveringInSilent = true;
					// The shared device list is emptied before the new DISCO thread starts, so
					// discovery rebuilds the list from scratch.
					DataController.deviceRemoveAll();
					disco = new DISCO(disco_callback);
					disco.init(CFG.MODEL, CFG.VENDOR, handler);
					disco.start();
				} else {
					// Without Wi-Fi, an error dialog shows NetworkHelper's message, and pressing
					// OK finishes this activity.
					if (NetworkHelper
							.isWiFiConnected(SubActivity.PlaceholderFragment.this
									.getActivity())) {
						startWait(getString(R.string.searching), getString(R.string.please_wait));
						DataController.mIsDiscovering = true;
						mDiscovering = true;
						mDiscoveringInSilent = false;
						DataController.deviceRemoveAll();
						disco = new DISCO(disco_callback);
						disco.init(CFG.MODEL, CFG.VENDOR, handler);
						disco.start();
					} else {
						AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(
								PlaceholderFragment.this.getActivity());
						alertDlgBldr.setTitle(getString(R.string.error));
						alertDlgBldr.setMessage(NetworkHelper.mErrorMessage);
						alertDlgBldr.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										getActivity().finish();
									}
								});
						AlertDialog alertDlg = alertDlgBldr.create();
						alertDlg.show();
					}
				}
			}
		}

		/**
		 * A new adapter is built on each call and bound to the list.
		 */
		private void update_device_list() {
			final DeviceListAdapter adapterItem = new DeviceListAdapter(
					this.getActivity(), this);
			listview.setAdapter(adapterItem);

			// An empty result shows an information dialog but keeps the screen open.
			if (DataController.deviceCount() == 0) {
				AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(
						PlaceholderFragment.this.getActivity());
				alertDlgBldr.setTitle(getString(R.string.information));
				alertDlgBldr.setMessage(getString(R.string.device_not_found));
				alertDlgBldr.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertDlg = alertDlgBldr.create();
				alertDlg.show();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_sub, container,
					false);
			// The mode is copied once, when the view is created, and every later branch in this
			// fragment uses that copy.
			mAdapter = DeviceListAdapter.mAdapter;
			listview = (ListView) rootView.findViewById(R.id.listView1);
			TextView txtTip = (TextView) rootView.findViewById(R.id.txtTip);
			Button btnFunc = (Button) rootView.findViewById(R.id.btnFunc);
			if (mAdapter == DeviceListAdapter.DEVICE_SETUP) {
				txtTip.setVisibility(View.VISIBLE);
				btnFunc.setVisibility(View.INVISIBLE);
				txtTip.setText(getString(R.string.device_setup_tip));
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The tapped device is stored in DataController.mDevice, where
						// SetupActivity reads it.
						DataController.mDevice = DataController.getDevice(position);
						Intent intent = new Intent(getActivity(),
								SetupActivity.class);
						startActivity(intent);
					}
				});
			} else if (mAdapter == DeviceListAdapter.MULTI_ROOM) {
				txtTip.setVisibility(View.VISIBLE);
				btnFunc.setVisibility(View.INVISIBLE);
				txtTip.setText(getString(R.string.multi_room_tip));
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						ImageView multipic = (ImageView) v
								.findViewById(R.id.imageView1);
						CheckedTextView item = (CheckedTextView) v
								.findViewById(R.id.chkGroup);
						mDevice = DataController.getDevice(position);
						// The requested state is the inverse of the row's checked state. The row's
						// image changes before the post is sent, without waiting for the response.
						mNewGroup = !item.isChecked();
						if (mNewGroup) {
							multipic.setImageResource(R.drawable.multi_room_disabled);
						} else {
							multipic.setImageResource(R.drawable.multi_room_enabled);
						}
						apply_group_setting();
					}
				});
			} else if (mAdapter == DeviceListAdapter.STEREO_PAIR) {
				// No item-click listener is set for this mode or for the two modes below.
				txtTip.setVisibility(View.VISIBLE);
				btnFunc.setVisibility(View.INVISIBLE);
				txtTip.setText(getString(R.string.stereo_pair_tip));
			} else if (mAdapter == DeviceListAdapter.VOLUME_CONTROL) {
				txtTip.setVisibility(View.VISIBLE);
				btnFunc.setVisibility(View.INVISIBLE);
				txtTip.setText(getString(R.string.volume_control_tip));
			} else if (mAdapter == DeviceListAdapter.QUICK_CONNECTING) {
				txtTip.setVisibility(View.VISIBLE);
				btnFunc.setVisibility(View.INVISIBLE);
				txtTip.setText(getString(R.string.quick_connecting_tip));
			}
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();

			// Discovery runs only when DataController holds no devices. For example, returning
			// from SetupActivity with three known devices just rebinds the list.
			if (DataController.deviceCount() == 0) {
				start_disco(false);
			} else {
				update_device_list();
			}
		}
	}
}
