/*
 * Lets the user edit a device's name, play password and deny-interrupt setting, and saves the
 * changes to the device over HTTP. The activity only hosts PlaceholderFragment. The fragment reads
 * the shared DataController.mDevice and fills the form from it. On OK it posts only the changed
 * fields as a form body to the device's formAppSave endpoint. A Handler-posted runnable polls the
 * HTTP worker thread until it ends. On a 200 response the new values are copied into the shared
 * Device and the activity finishes with RESULT_OK; otherwise an error dialog leaves the form open.
 */
package com.mimenex.bravow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OthersActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others);

		// The fragment manager restores the fragment itself after recreation, so it is added only
		// on first creation; adding it again would stack a second copy in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.others, menu);
		return true;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		private HTTP http;
		private ProgressDialog dlgWait = null;
		private Handler handler = new Handler();
		private EditText edtDeviceName;
		private EditText edtPlayPasswd;
		private Spinner spnDenyInterrupt;
		private Button btnCancel;
		private Button btnOK;
		
		private Device mDevice;
		private String mDeviceName;
		private String mPlayPasswd;
		private int mDenyInterrupt;

		/**
		 * Reposts itself every 100 ms on the UI handler until the HTTP thread has ended, so the
		 * result is handled on the main thread. The isAdded check stops the loop once the fragment
		 * has left its activity, where getActivity() would be null.
		 */
		private Runnable http_callback = new Runnable() {
			@Override
			public void run() {
				if (!isAdded())
					return;
				if (http.getState() == Thread.State.TERMINATED) {
					http.interrupt();
					try {
						http.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Only status 200 counts as success; any other code, including a failed
					// connection, leads to the error dialog.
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

			AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(getActivity());
			if(responseOK) {	
				// mDevice is the same object as DataController.mDevice, so the saved values become
				// visible to other screens. They are written only after the device accepted them,
				// so a later comparison in apply_settings is made against what the device holds.
				mDevice.name = mDeviceName;
				mDevice.play_password = mPlayPasswd;
				mDevice.deny_interrupt = Integer.toString(mDenyInterrupt);
				
				alertDlgBldr.setTitle(getString(R.string.information));
				alertDlgBldr.setMessage(getString(R.string.success));
				alertDlgBldr.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// RESULT_OK tells the caller that the settings changed before this screen
						// closes.
						getActivity().setResult(RESULT_OK);
						getActivity().finish();
					}
				});
			} else {
				alertDlgBldr.setTitle(getString(R.string.error));
				alertDlgBldr.setMessage(getString(R.string.failure));
				alertDlgBldr.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			}
			AlertDialog alertDlg = alertDlgBldr.create();
			alertDlg.show();
		}
		
		private View.OnClickListener cancelButtonPressed = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("cancelButtonPressed()");
				getActivity().onBackPressed();
			}
		};

		private View.OnClickListener okButtonPressed = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("okButtonPressed()");
				apply_settings();
			}
		};
		
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_others,
					container, false);

			// Must be set before setupViewComponent, which reads its fields to fill the form.
			mDevice = DataController.mDevice;
			
			getActivity().setTitle(getString(R.string.others));
			setupViewComponent(rootView);

			return rootView;
		}

		@SuppressLint("DefaultLocale")
		private void apply_settings() {
			String content = "";
			String val;
			
			mDeviceName = edtDeviceName.getText().toString();
			mPlayPasswd = edtPlayPasswd.getText().toString();
			// The spinner position is stored directly as the deny_interrupt value, so position 0
			// becomes "0" and position 1 becomes "1".
			mDenyInterrupt = spnDenyInterrupt.getSelectedItemPosition();

			// Each changed field adds a "name=value&" pair and unchanged fields are left out, so a
			// form with nothing changed sends nothing and shows no dialog.
			if(!mDeviceName.equals(mDevice.name)) {
				val = String.format("device_name=%s&", formEncode(mDeviceName));
				content += val;
			}
			
			if(!mPlayPasswd.equals(mDevice.play_password)) {
				val = String.format("play_password=%s&", formEncode(mPlayPasswd));
				content += val;
			}
			
			// deny_interrupt must parse as an integer here, or valueOf throws
			// NumberFormatException.
			if(mDenyInterrupt != Integer.valueOf(mDevice.deny_interrupt)) {
				val = String.format("deny_interrupt=%d&", mDenyInterrupt);
				content += val;
			}
			
			if(content.length()>0) {
				dlgWait = ProgressDialog.show(getActivity(), getString(R.string.applying), getString(R.string.please_wait), false);
				
				String url = String.format("http://%s/boafrm/formAppSave", mDevice.ip);
				// Appended last so it follows the trailing '&' of the previous pair; for a name
				// changed to "My Box" the body is "device_name=My+Box&apply=Apply".
				content += "apply=Apply";
				http = new HTTP(http_callback);
				http.post(url, content, 5000, handler);
				http.start();
			}
		}
		
		/**
		 * Every Java platform must support UTF-8, so the checked exception is not expected and is
		 * rethrown unchecked.
		 */
		private static String formEncode(String value) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		
		private void setupViewComponent(View v) {
			btnCancel = (Button)v.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(cancelButtonPressed);

			btnOK = (Button)v.findViewById(R.id.btnOK);
			btnOK.setOnClickListener(okButtonPressed);

			spnDenyInterrupt = (Spinner)v.findViewById(R.id.spnDenyInterrupt);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
					 R.array.on_off, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnDenyInterrupt.setAdapter(adapter);
			
			edtDeviceName = (EditText)v.findViewById(R.id.edtDeviceName);
			edtPlayPasswd = (EditText)v.findViewById(R.id.edtPlayPasswd);
			
			edtDeviceName.setText(mDevice.name);
			
			// An empty stored password leaves the field at its layout default instead of setting
			// empty text.
			if(mDevice.play_password.length() > 0) {
				edtPlayPasswd.setText(mDevice.play_password);
			}
			
			// Any stored value other than "0" selects position 1.
			if(mDevice.deny_interrupt.equals("0")) {
				spnDenyInterrupt.setSelection(0);
			} else {
				spnDenyInterrupt.setSelection(1);
			}
		}
	}
}
