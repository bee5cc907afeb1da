/*
 * Shows the selected device's current wireless setup and offers buttons to open the client-mode,
 * access-point and other settings screens. When the fragment's view is built, it takes the device
 * from DataController.mDevice, opens a progress dialog, and starts an HTTP worker thread that
 * fetches config.xml from the device's IP address. The http_callback Runnable reposts itself on
 * the shared Handler every 100 ms until that thread has terminated. On status 200, the XML tags
 * are copied into the shared Device and summarised in the tip text. On any other status, or when
 * wlan_mode is missing, an error dialog closes the screen.
 */
package com.mimenex.bravow;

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
import android.widget.Button;
import android.widget.TextView;

public class SetupActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		// The fragment is added only on first creation, because after a recreation the fragment
		// manager restores the existing one. Adding it again would stack a second fragment in the
		// container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		// Only the get/post item is handled here. Every other id goes to the superclass, and its
		// result is returned.
		if (item.getItemId() == R.id.action_get_post) {
			System.out.println("action_get_post pressed");
			Intent intent = new Intent(this, GetPostActivity.class);
			startActivity(intent);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		private Button btnClientMode;
		private Button btnApMode;
		private Button btnOthers;
		private TextView txtTip;
		private HTTP http;
		private Device mDevice;
		private ProgressDialog dlgWait = null;
		private Handler handler = new Handler();

		/**
		 * The message starts with the device's name. Pressing OK dismisses the dialog and finishes
		 * the hosting activity, so a failed configuration read leaves this screen.
		 */
		private void http_fail_callback() {
			AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(
					getActivity());
			alertDlgBldr.setTitle(getString(R.string.error));
			alertDlgBldr.setMessage(mDevice.name + " "
					+ getString(R.string.failure));
			alertDlgBldr.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							getActivity().finish();
						}
					});
			AlertDialog alertDlg = alertDlgBldr.create();
			alertDlg.show();
		}

		private void http_success_callback() {
			String response = http.getResponseData();
			XML xml = new XML(response);
			// wlan_mode acts as the check that the response is valid. If there is no wlan_mode
			// element, nothing is copied and the failure dialog is shown instead.
			String val = xml.getVal("wlan_mode");
			if (val != null) {
				mDevice.wlan_mode = val;
				// Each remaining tag overwrites its Device field only when present, so a missing
				// tag keeps whatever value the shared Device already held.
				val = xml.getVal("def_ssid");
				if (val != null) {
					mDevice.def_ssid = val;
				}
				val = xml.getVal("ssid");
				if (val != null) {
					mDevice.ssid = val;
				}
				val = xml.getVal("encrypt");
				if (val != null) {
					mDevice.encrypt = val;
				}
				val = xml.getVal("wepkey_value");
				if (val != null) {
					mDevice.wepkey_value = val;
				}
				val = xml.getVal("psk_value");
				if (val != null) {
					mDevice.psk_value = val;
				}
				val = xml.getVal("dhcp");
				if (val != null) {
					mDevice.dhcp = val;
				}
				val = xml.getVal("play_password");
				if (val != null) {
					mDevice.play_password = val;
				}
				val = xml.getVal("deny_interrupt");
				if (val != null) {
					mDevice.deny_interrupt = val;
				}
				String tip;
				// Only "0" is reported as access-point mode; any other value is reported as client
				// mode.
				if (mDevice.wlan_mode.equals("0")) {
					tip = getString(R.string.currently_ap_mode);
				} else {
					tip = getString(R.string.currently_client_mode);
				}
				tip += "\nSSID: " + mDevice.ssid;
				// Only "2" is reported as a DHCP server; every other value is reported as a
				// client.
				if (mDevice.dhcp.equals("2")) {
					tip += "\nDHCP: Server";
				} else {
					tip += "\nDHCP: Client";
				}
				txtTip.setText(tip);
			} else {
				http_fail_callback();
			}
		}

		// Polls the HTTP thread until it has terminated, then handles the result.
		private Runnable http_callback = new Runnable() {
			@Override
			public void run() {
				// If the fragment has been detached while waiting, polling stops here without
				// touching views or the activity.
				if (!isAdded())
					return;
				// A request taking about 350 ms is seen as still running on roughly three polls
				// before the terminated state is reached.
				if (http.getState() == Thread.State.TERMINATED) {
					System.out.println("http_callback done");
					http.interrupt();
					try {
						http.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The dialog reference is cleared so that dismiss runs only once per request.
					if (dlgWait != null) {
						dlgWait.dismiss();
						dlgWait = null;
					}
					// Only status 200 counts as success; any other code goes to the error dialog.
					if (http.getResponseCode() == 200) {
						System.out.println("http success");
						http_success_callback();
					} else {
						System.out.println("http failed!");
						http_fail_callback();
					}
				} else {
					System.out.println("http_callback...");
					// The callback reposts itself, so exactly one poll chain runs for each
					// request.
					handler.postDelayed(this, 100);
				}
			}
		};

		/**
		 * A new HTTP object is built for every fetch, because a Java Thread can be started only
		 * once. get is given the URL, 5000 and the handler before start runs the thread.
		 */
		void get_config() {
			dlgWait = ProgressDialog.show(getActivity(),
					getString(R.string.get_config),
					getString(R.string.please_wait), false);
			String url = String.format("http://%s/config.xml", mDevice.ip);
			System.out.println("get_config: url = " + url);
			http = new HTTP(http_callback);
			http.get(url, 5000, handler);
			http.start();
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_setup,
					container, false);
			setupViewComponent(rootView);
			// mDevice must be set before setTitle and get_config, since both read it. It is the
			// device the list screen stored just before starting this activity.
			mDevice = DataController.mDevice;
			getActivity().setTitle(mDevice.name);
			// The fetch runs each time the view is created, so a recreated view reads the
			// configuration again.
			get_config();
			return rootView;
		}

		private View.OnClickListener clientModeButtonPressed = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("clientModeButtonPressed()");
				Intent intent = new Intent(getActivity(), ScanActivity.class);
				startActivity(intent);
			}
		};

		private View.OnClickListener apModeButtonPressed = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("apModeButtonPressed()");
				Intent intent = new Intent(getActivity(), ApActivity.class);
				startActivity(intent);
			}
		};

		private View.OnClickListener othersButtonPressed = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("othersButtonPressed()");
				Intent intent = new Intent(getActivity(), OthersActivity.class);
				// Request code 0 routes the outcome to onActivityResult below.
				startActivityForResult(intent, 0);
			}
		};

		private void setupViewComponent(View v) {
			btnClientMode = (Button) v.findViewById(R.id.btnClientMode);
			btnClientMode.setOnClickListener(clientModeButtonPressed);
			btnApMode = (Button) v.findViewById(R.id.btnApMode);
			btnApMode.setOnClickListener(apModeButtonPressed);
			btnOthers = (Button) v.findViewById(R.id.btnOthers);
			btnOthers.setOnClickListener(othersButtonPressed);
			txtTip = (TextView) v.findViewById(R.id.txtTip);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// On RESULT_OK the title is read again from the shared Device's name. Any other result
			// leaves the title as it was.
			if (resultCode == RESULT_OK) {
				System.out.println("onActivityResult: RESULT_OK");
				getActivity().setTitle(mDevice.name);
			} else {
				System.out.println("onActivityResult: RESULT_CANCELED");
			}
		}
	}
}
