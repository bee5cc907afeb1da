/*
 * Scans for Wi-Fi access points through a device's web server and sends it the settings to join
 * the one the user picks. The fragment drives a state machine held in mState. start_scan requests
 * startscan.txt; wait_for_scan_done then polls scan_status.txt about once a second until a reply
 * begins with '1', fetches aplist.xml and shows the parsed entries. Each request runs on a new
 * HTTP thread, and http_callback detects its end by polling on the UI handler, then routes to the
 * success or failure handler by state. Tapping an entry asks for confirmation or a password, then
 * join_network posts the settings and opens EndActivity on success.
 */
package com.mimenex.bravow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScanActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);

		// Added only on first creation, since the fragment manager restores the fragment after
		// recreation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.scan, menu);
		return true;
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		if (item.getItemId() == R.id.action_refresh) {

			System.out.println("action_refresh pressed");
			// The refresh item reaches the fragment through the container id; the cast relies on
			// the container holding this PlaceholderFragment.
			PlaceholderFragment myFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);   
			myFragment.start_scan();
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
		private final static int STATE_IDLE = 1;
		/**
		 * Has the same value 1 as STATE_IDLE, so after start_scan the state tests as STATE_IDLE in
		 * wait_for_scan_done: once the start request succeeds, the next step moves to
		 * STATE_SCANNING and begins status polling.
		 */
		private final static int STATE_START_SCAN = 1;
		private final static int STATE_SCANNING = 2;
		private final static int STATE_GET_RESULT = 3;
		private final static int STATE_JOIN_NETWORK = 4;
		
		/**
		 * Number of unfinished status replies allowed; the scan fails on the eleventh, when
		 * mTimeout reaches 11.
		 */
		private final static int MAX_SCAN_TIMEOUT = 10;
		private int mState;
		private int mTimeout;

		private  ListView listview;
		private HTTP http;
		private ProgressDialog dlgWait = null;
		private Handler handler = new Handler();
		private AP mAP;
		private Device mDevice;
		private String mPassword;
		
		/**
		 * HTTP receives this runnable and the UI handler. The runnable reposts itself every 100 ms
		 * until the worker thread has terminated, then dispatches on the response code.
		 */
		private Runnable http_callback = new Runnable() {
			@Override
			public void run() {
				// a fragment destroyed meanwhile (e.g. by a rotation) drops its pending steps
				if (!isAdded())
					return;
				if (http.getState() == Thread.State.TERMINATED) {
					System.out.println("http_callback done");
					http.interrupt();
					try {
						// join makes the worker thread's writes to its response fields visible
						// here before the code and data are read.
						http.join();
				
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if(http.getResponseCode() == 200) {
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
		
		/**
		 * Advances the scan one step per run. From state 1 it sends the first status poll. In
		 * STATE_SCANNING it reads the last status reply: a reply such as "1" means the scan
		 * finished and the list is fetched. Anything else, including an empty body after a failed
		 * request, adds one to mTimeout and polls again.
		 */
		private Runnable wait_for_scan_done = new Runnable() {
			@Override
			public void run() {
				System.out.println("wait_for_scan_done()");
				if (!isAdded())
					return;
				
				if(mState==STATE_IDLE) {
					mState = STATE_SCANNING;
					get_scan_status();
				} else if(mState==STATE_SCANNING) {
					String response = http.getResponseData();
					if(response.length()>0 && response.charAt(0)=='1') {
						mState = STATE_GET_RESULT;
						get_scan_result();
					} else {
						mTimeout++;
						System.out.println("scanning..."+ mTimeout);
						if(mTimeout > MAX_SCAN_TIMEOUT) {
							System.out.println("scan timeout!");
							scan_fail();
						} else {
							get_scan_status();
						}
					}
				}
			}
		};
		
		/**
		 * Resets the counters so a refresh can start over, then reports the failure; the dialog's
		 * button closes the whole activity.
		 */
		private void scan_fail() {
			mTimeout = 0;
			mState = STATE_IDLE;
			if (dlgWait != null) {
				dlgWait.dismiss();
				dlgWait = null;
			}

			AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(getActivity());
			alertDlgBldr.setTitle(getString(R.string.error));
			alertDlgBldr.setMessage(mDevice.name + " " + getString(R.string.failure));
			alertDlgBldr.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					getActivity().finish();
				}
			});
			
			AlertDialog alertDlg = alertDlgBldr.create();
			alertDlg.show();
		}
		
		/**
		 * A failed status poll during scanning is retried through wait_for_scan_done, where it
		 * counts toward the timeout. A failure in any other state (the start request, the list
		 * fetch or the join post) ends in scan_fail.
		 */
		private void http_fail_callback() {
			if(mState==STATE_SCANNING) {
				handler.postDelayed(wait_for_scan_done, 1000);
			} else {
				scan_fail();
			}
		}
		
		/**
		 * Picks the next step from the state the request was made in. The join post leads to
		 * EndActivity, the list fetch fills the list, and the start request or a status poll
		 * schedules the next scan step after 1000 ms.
		 */
		private void http_success_callback() {
			if(mState==STATE_JOIN_NETWORK) {
				if (dlgWait != null) {
					dlgWait.dismiss();
					dlgWait = null;
				}
				
				mState = STATE_IDLE;
				// After the join settings are accepted, the cached device list is cleared before
				// EndActivity opens.
				DataController.deviceRemoveAll();
				Intent intent = new Intent(getActivity(), EndActivity.class);
				startActivity(intent);
			} else if(mState==STATE_GET_RESULT) {
				if (dlgWait != null) {
					dlgWait.dismiss();
					dlgWait = null;
				}
				
				// Parsing comes before update_ap_list; item clicks later fetch entries from
				// DataController by list position.
				DataController.apListParser(http.getResponseData());
				update_ap_list();
				mState = STATE_IDLE;
			} else {
				handler.postDelayed(wait_for_scan_done, 1000);
			}
		}
		
		private void update_ap_list() {
			ApListAdapter adapterItem = new ApListAdapter(getActivity());
			listview.setAdapter(adapterItem);
		}
		
		private void get_scan_result() {
			String url = String.format("http://%s/aplist.xml", mDevice.ip);
			http = new HTTP(http_callback);
			http.get(url, 5000, handler);
			http.start();
		}
		
		/**
		 * Status polls use a 3000 ms timeout, while the start, list and join requests use 5000 ms.
		 */
		private void get_scan_status() {
			String url = String.format("http://%s/scan_status.txt", mDevice.ip);
			http = new HTTP(http_callback);
			http.get(url, 3000, handler);
			http.start();
		}
		
		/**
		 * Called from onCreateView and from the activity's refresh item. It clears the stored
		 * access points before asking the device for a new scan, and it resets mTimeout so each
		 * scan gets the full allowance.
		 */
		private void start_scan() {
			dlgWait = ProgressDialog.show(getActivity(), getString(R.string.scanning), getString(R.string.please_wait), false);
			
			mState = STATE_START_SCAN;
			mTimeout = 0;
			DataController.apRemoveAll();
			String url = String.format("http://%s/startscan.txt", mDevice.ip);
			http = new HTTP(http_callback);
			http.get(url, 5000, handler);
			http.start();
		}
		
		@SuppressLint("DefaultLocale")
		private void join_network() {
			String content;
			
			// The body depends on mAP.encrypt. "no" sends encrypt=0 and "WEP" sends encrypt=1 with
			// the key. A value containing "WPA2" sends encrypt=4, and any other value is treated
			// as WPA with encrypt=2. The cipher suite is 2 when the matching cipher string
			// contains "aes" and 1 otherwise.
			if(mAP.encrypt.equals("no")) {
				content = String.format("dhcp=1&wlan_mode=1&ssid=%s&encrypt=0&apply=Apply",
										formEncode(mAP.ssid));
			} else if(mAP.encrypt.equals("WEP")) {
				content = String.format("dhcp=1&wlan_mode=1&ssid=%s&encrypt=1&auth_type=0&wepkey_value=%s&apply=Apply",
											formEncode(mAP.ssid),
											formEncode(mPassword));
			} else if(mAP.encrypt.indexOf("WPA2") != -1) {
				int cipher;
				
				if(mAP.wpa2_cipher.indexOf("aes") != -1) {
					cipher = 2; //WPA2 AES
				} else {
					cipher = 1; //WPA2 TKIP
				}
				
				content = String.format("dhcp=1&wlan_mode=1&ssid=%s&encrypt=4&auth_type=0&wpa2ciphersuite=%d&psk_value=%s&apply=Apply",
						formEncode(mAP.ssid),
						cipher,
						formEncode(mPassword));
			} else {
				int cipher;
				
				if(mAP.wpa_cipher.indexOf("aes") != -1) {
					cipher = 2; //WPA1 AES
				} else {
					cipher = 1; //WPA1 TKIP
				}
				
				content = String.format("dhcp=1&wlan_mode=1&ssid=%s&encrypt=2&auth_type=0&wpaciphersuite=%d&psk_value=%s&apply=Apply",
						                 formEncode(mAP.ssid),
						                 cipher,
						                 formEncode(mPassword));
				
			}
			
			// Every branch above builds a non-empty body, so the request is always sent.
			if(content.length()>0) {
				dlgWait = ProgressDialog.show(getActivity(), getString(R.string.applying), getString(R.string.please_wait), false);
				
				// Set before the request starts so that http_success_callback treats the reply as
				// the join result.
				mState = STATE_JOIN_NETWORK;
				String url = String.format("http://%s/boafrm/formAppSave", mDevice.ip);
				http = new HTTP(http_callback);
				http.post(url, content, 5000, handler);
				http.start();
			}
		}
		
		private static String formEncode(String value) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		
		/**
		 * Shown for open networks, which need no password; Yes sends the join request at once.
		 */
		private void showAskJoinDialog() {
			 final Dialog dialog = new Dialog(getActivity());
			 dialog.setContentView(R.layout.dialog_ask_join);
			 dialog.setTitle(mAP.ssid);
			
			 TextView txtMessage = (TextView)dialog.findViewById(R.id.txtMessage);
			 txtMessage.setText(getString(R.string.ask_join_or_not));
			 
			 // set the ok button
			 Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
			 btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							join_network();
							dialog.dismiss();
						}
			 });

			 // set the cancel button
			 Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
			 btnNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
			 });

			 dialog.show();
	 	}
		
		private void showEnterPasswdDialog() {
			 final Dialog dialog = new Dialog(getActivity());
			 dialog.setContentView(R.layout.dialog_enter_passwd);
			 dialog.setTitle(mAP.ssid);
			 
			 EditText edtPassword = (EditText)dialog.findViewById(R.id.edtPassword);
			 edtPassword.requestFocus();
			 
			 InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			 // Forces the soft keyboard open for the password field; both buttons hide it again
			 // before dismissing.
			 mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			 
			 // set the ok button
			 Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
			 btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean isValid;
							EditText edtPassword = (EditText)dialog.findViewById(R.id.edtPassword);
							
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(edtPassword.getApplicationWindowToken(), 0);
							dialog.dismiss();
							
							mPassword = edtPassword.getText().toString();
							System.out.println("password entered");
							
							// WEP keys and keys for other encrypted networks are checked by
							// different DataController rules. An invalid key shows an error and
							// sends nothing, so the user must tap the entry again.
							if(mAP.encrypt.equals("WEP")) {
								isValid = DataController.isValidWepKey(mPassword);
							} else {
								isValid = DataController.isValidWpaKey(mPassword);
							}
							
							if(isValid) {
								join_network();
							} else {
								AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(getActivity());
								alertDlgBldr.setTitle(getString(R.string.error));
								alertDlgBldr.setMessage(getString(R.string.invalid_password));
								alertDlgBldr.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								
								AlertDialog alertDlg = alertDlgBldr.create();
								alertDlg.show();
							}
						}
			 });

			 // set the cancel button
			 Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
			 btnNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EditText edtPassword = (EditText)dialog.findViewById(R.id.edtPassword);
							
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(edtPassword.getApplicationWindowToken(), 0);
							dialog.dismiss();
						}
			 });

			 dialog.show();
	 	}
		
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_scan,
					container, false);

			// Must be read before start_scan below, which builds its URL from mDevice.ip.
			mDevice = DataController.mDevice;
			
			listview = (ListView) rootView.findViewById(R.id.listView1);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The tapped position is used directly as the index into DataController's
					// stored access points.
					mAP = DataController.getAp(position);
					if(mAP.encrypt.equals("no")) {
						showAskJoinDialog();
					} else {
						showEnterPasswdDialog();
					}
					
				}
			});
			
			TextView txtTip =(TextView)rootView.findViewById(R.id.txtTip);
			txtTip.setText(getString(R.string.scan_tip));
			getActivity().setTitle(mDevice.name);
			// A new scan starts each time the view is created.
			start_scan();

			return rootView;
		}
	}
}
