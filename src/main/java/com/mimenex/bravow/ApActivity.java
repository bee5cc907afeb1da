/*
 * Lets the user edit a device's wireless settings in a form and submits them to the device as an
 * HTTP form post. The activity only hosts PlaceholderFragment, which prefills the form from
 * DataController.mDevice and validates input with DataController's SSID and WPA key rules. It then
 * runs the request on an HTTP thread. A Handler polls that thread every 100 ms. On status 200 the
 * discovered-device list is cleared and EndActivity opens; otherwise an error dialog appears.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ap);
		// On recreation the fragment manager restores the existing fragment, so adding one only
		// when there is no saved state keeps a single copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ap, menu);
		return true;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		private Button btnCancel, btnOK;
		Spinner spnSecurity, spnDhcp;
		EditText edtSsid, edtPasswd;
		private String mSsid, mPasswd;
		private int mDhcp, mSecurity;
		private Device mDevice;
		private HTTP http;
		private ProgressDialog dlgWait = null;
		/**
		 * Bound to the looper of the thread that constructs the fragment; http_callback runs and
		 * re-posts itself there.
		 */
		private Handler handler = new Handler();

		public PlaceholderFragment() {
		}

		private Runnable http_callback = new Runnable() {
			public void run() {
				// After detach getActivity() is null, so polling stops quietly instead of building
				// dialogs.
				if (!isAdded())
					return;
				// Completion is found by polling the thread's state; until the thread terminates,
				// this runnable re-posts itself every 100 ms.
				if (http.getState() == Thread.State.TERMINATED) {
					http.interrupt();
					try {
						// join returns at once on a terminated thread, but it makes that thread's
						// writes, such as the response code, visible here.
						http.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Any status other than 200 takes the error path.
					http_done_callback(http.getResponseCode() == 200);
				} else {
					handler.postDelayed(this, 100);
				}
			}
		};

		private void http_done_callback(boolean responseOK) {
			if (dlgWait != null) {
				dlgWait.dismiss();
				dlgWait = null;
			}
			AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(
					getActivity());
			if (responseOK) {
				DataController.deviceRemoveAll();
				Intent intent = new Intent(getActivity(), EndActivity.class);
				startActivity(intent);
				return;
			} else {
				alertDlgBldr.setTitle(getString(R.string.error));
				alertDlgBldr.setMessage(getString(R.string.failure));
				alertDlgBldr.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			}
			AlertDialog alertDlg = alertDlgBldr.create();
			alertDlg.show();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_ap, container,
					false);
			mDevice = DataController.mDevice;
			getActivity().setTitle(getString(R.string.ap_mode));
			setupViewComponent(rootView);
			return rootView;
		}

		private View.OnClickListener cancelButtonPressed = new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("cancelButtonPressed()");
				getActivity().onBackPressed();
			}
		};

		private View.OnClickListener okButtonPressed = new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("okButtonPressed()");
				apply_settings();
			}
		};

		@SuppressLint("DefaultLocale")
		private void apply_settings() {
			String url, content;

			mSsid = edtSsid.getText().toString();
			mPasswd = edtPasswd.getText().toString();
			mSecurity = spnSecurity.getSelectedItemPosition();
			mDhcp = spnDhcp.getSelectedItemPosition();

			if (!DataController.isValidSsid(mSsid)) {
				AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(
						getActivity());
				alertDlgBldr.setTitle(getString(R.string.error));
				alertDlgBldr.setMessage(getString(R.string.invalid_ssid));
				alertDlgBldr.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertDlg = alertDlgBldr.create();
				alertDlg.show();
			} else if ((mSecurity != 0)
					&& !DataController.isValidWpaKey(mPasswd)) {
				// Reached only when security is on and the key fails isValidWpaKey: 8 to 63
				// characters, or exactly 64 hex digits. With security off the key is never checked
				// or sent.
				AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(
						getActivity());
				alertDlgBldr.setTitle(getString(R.string.error));
				alertDlgBldr.setMessage(getString(R.string.invalid_password));
				alertDlgBldr.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertDlg = alertDlgBldr.create();
				alertDlg.show();
			} else {
				// dhcp is the spinner position plus one, so position 0 sends dhcp=1 and position 1
				// sends dhcp=2. This mirrors setupViewComponent, which maps device dhcp "1" to
				// position 0. With security on the body always carries encrypt=4 and
				// wpa2ciphersuite=2, with the key as psk_value.
				if (mSecurity == 0) {
					content = String
							.format("dhcp=%d&wlan_mode=0&ssid=%s&channel=0&encrypt=0&apply=Apply",
									mDhcp + 1, formEncode(mSsid));
				} else {
					content = String
							.format("dhcp=%d&wlan_mode=0&ssid=%s&channel=0&encrypt=4&wpa2ciphersuite=2&psk_value=%s&apply=Apply",
									mDhcp + 1, formEncode(mSsid), formEncode(mPasswd));
				}

				dlgWait = ProgressDialog.show(getActivity(),
						getString(R.string.applying),
						getString(R.string.please_wait), false);

				url = String.format("http://%s/boafrm/formAppSave",
						mDevice.ip);
				// The callback and handler are handed to HTTP before start(); http_callback then
				// polls until the thread terminates.
				http = new HTTP(http_callback);
				http.post(url, content, 5000, handler);
				http.start();
			}
		}

		/**
		 * UTF-8 form encoding turns "My Net&1" into "My+Net%261", so spaces or '&' cannot split
		 * the body into extra fields. Java guarantees UTF-8 support, so the catch only wraps the
		 * checked exception.
		 */
		private static String formEncode(String value) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Needs a non-null mDevice with a non-null wlan_mode. Outside mode "1" it also needs
		 * non-null encrypt and dhcp, since each is compared with equals.
		 */
		private void setupViewComponent(View v) {
			btnCancel = (Button) v.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(cancelButtonPressed);
			btnOK = (Button) v.findViewById(R.id.btnOK);
			btnOK.setOnClickListener(okButtonPressed);

			spnSecurity = (Spinner) v.findViewById(R.id.spnSecurity);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(getActivity(), R.array.on_off,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSecurity.setAdapter(adapter);
			// Position 0 hides the key field; INVISIBLE keeps its layout space so the form does
			// not shift.
			spnSecurity
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (position == 0) {
								edtPasswd.setVisibility(View.INVISIBLE);
							} else {
								edtPasswd.setVisibility(View.VISIBLE);
							}
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			spnDhcp = (Spinner) v.findViewById(R.id.spnDhcp);
			adapter = ArrayAdapter.createFromResource(getActivity(),
					R.array.dhcp, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnDhcp.setAdapter(adapter);

			edtSsid = (EditText) v.findViewById(R.id.edtSsid);
			edtPasswd = (EditText) v.findViewById(R.id.edtPasswd);

			// In wlan_mode "1" the form starts from def_ssid, with security off and DHCP position
			// 1. Otherwise it mirrors the device's current values.
			if (mDevice.wlan_mode.equals("1")) {
				edtSsid.setText(mDevice.def_ssid);
				spnSecurity.setSelection(0);
				edtPasswd.setVisibility(View.INVISIBLE);
				spnDhcp.setSelection(1);
			} else {
				edtSsid.setText(mDevice.ssid);
				if (mDevice.encrypt.equals("0")) {
					spnSecurity.setSelection(0);
					edtPasswd.setVisibility(View.INVISIBLE);
				} else {
					spnSecurity.setSelection(1);
					edtPasswd.setVisibility(View.VISIBLE);

					// encrypt "1" prefills wepkey_value, and any other non-zero value prefills
					// psk_value. Whichever key is shown is checked with the WPA rule on submit.
					if (mDevice.encrypt.equals("1")) {
						edtPasswd.setText(mDevice.wepkey_value);
					} else {
						edtPasswd.setText(mDevice.psk_value);
					}
				}
				// This is the inverse of the plus-one in apply_settings: "1" becomes position 0
				// and anything else becomes 1.
				if (mDevice.dhcp.equals("1")) {
					spnDhcp.setSelection(0);
				} else {
					spnDhcp.setSelection(1);
				}
			}
		}
	}
}
