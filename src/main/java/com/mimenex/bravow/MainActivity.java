/*
 * Hosts the app's start screen. The activity installs one fragment whose four buttons each write a
 * list mode into the static DeviceListAdapter.mAdapter and then open the same SubActivity, so the
 * mode must be set before the launch. The activity also shows an about dialog with the package
 * version, clears DataController's devices on Back, and counts rapid taps to flip the static
 * DISCO.is_universal_mode flag, shown as "Debug" in a text view. The fragment calls
 * DataController.init each time its view is created.
 */
package com.mimenex.bravow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends FragmentActivity {

    /**
     * A run of this many taps, each within 1000 ms of the one before, flips debug mode.
     */
    private final static int MAX_TAP_COUNT = 7;
    
    
    /**
     * Uptime in ms of the last ACTION_UP; 0 until the first tap, so a first tap normally starts a
     * new count.
     */
    private long tapTime = 0;
    /**
     * Taps in the current run; reset to 1 whenever the gap since the previous tap is 1000 ms or
     * more.
     */
    private int tapCount = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// The fragment is added only on a fresh start; after a recreate the fragment manager
		// restores the existing one, and adding again would put a second copy in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		
		int id = item.getItemId();
		if (id == R.id.action_info) {
			System.out.println("action_info pressed");
			// Stays empty if the package lookup fails, so the dialog then shows the version label
			// with no number.
			String versionName = "";
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = pinfo.versionName;
			} 
            catch (PackageManager.NameNotFoundException e) {
            	e.printStackTrace();
			}
			AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(this);
			alertDlgBldr.setTitle(getString(R.string.about) + " " + getString(R.string.app_name));
			alertDlgBldr.setMessage(	"\n" + 
					getString(R.string.version) + " " + versionName + "\n\n" +
					"Copyright (c) Example Corp.\n" +
					"All rights reserved.\n");
			alertDlgBldr.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								return;
							}
						});
			// The dialog must be shown first so that its message view exists for findViewById
			// below.
			AlertDialog  alertDlg = alertDlgBldr.show();
			((TextView)alertDlg.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
			alertDlg.show();
			
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	//When pressing Back key to exit, it will automatically remove device objects.
	@Override
	public void onBackPressed() 
	{	
	    // Device objects held by DataController are removed on every Back press that reaches here,
	    // after the default back handling.
	    super.onBackPressed();		
	    DataController.deviceRemoveAll();
		System.out.println("application finish()");
	    MainActivity.this.finish();
	}
	
	//tapping the screen 7 times in quick succession toggles Debug Mode
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP: {
			long tapTime2 = SystemClock.uptimeMillis();
			// Example: taps at 5000, 5400 and 5700 ms give counts 1, 2 and 3; a tap at 6800 ms (a
			// 1100 ms gap) resets the count to 1. Only a count of exactly 7 toggles, so an eighth
			// quick tap does nothing.
			if (tapTime2 - tapTime >= 1000) {
				tapCount = 1;
			}
			else {
				tapCount++;
				if (tapCount == MAX_TAP_COUNT) {
					TextView txtAny = (TextView)findViewById(R.id.txtAny);
					if (DISCO.is_universal_mode) {
						DISCO.is_universal_mode = false;
						txtAny.setText("");
						Toast.makeText(this, "Leave Debug Mode", Toast.LENGTH_SHORT).show();
					}
					else {
						DISCO.is_universal_mode = true;
						txtAny.setText("Debug");
						Toast.makeText(this, "Enter Debug Mode", Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Stored on every release, so each gap is measured from the previous tap, not from the
			// first tap of the run.
			tapTime = tapTime2;
			break;
		}
		}
		
		// Returns true for every event, including non-release ones, so the activity claims every
		// touch that reaches it.
		return true;
	}

 
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		private Button btnDeviceSetup;
		private Button btnMultiRoom;
		private Button btnStereoPair;
		private Button btnVolumeControl;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);

			setupViewComponent(rootView);

			// Runs on each view creation, for example after a rotation, not only once per app
			// start.
			DataController.init();

			return rootView;
		}
		
		private View.OnClickListener deviceSetupButtonPressed = new View.OnClickListener() {

			public void onClick(View v) {

				System.out.println("deviceSetupButtonPressed()");

				// Each button stores its own list mode in this static field before launching
				// the same SubActivity.
				DeviceListAdapter.mAdapter=DeviceListAdapter.DEVICE_SETUP;
				Intent it = new Intent (getActivity(), SubActivity.class);
				startActivity(it);
			}
		};

		private View.OnClickListener multiRoomButtonPressed = new View.OnClickListener() {

			public void onClick(View v) {

				System.out.println("multiRoomButtonPressed()");

				DeviceListAdapter.mAdapter=DeviceListAdapter.MULTI_ROOM;
				Intent it = new Intent (getActivity(), SubActivity.class);
				startActivity(it);
			}
		};

		private View.OnClickListener stereoPairButtonPressed = new View.OnClickListener() {

			public void onClick(View v) {

				System.out.println("stereoPairButtonPressed()");

				DeviceListAdapter.mAdapter=DeviceListAdapter.STEREO_PAIR;
				Intent it = new Intent (getActivity(), SubActivity.class);
				startActivity(it);
			}
		};

		private View.OnClickListener volumeControlButtonPressed = new View.OnClickListener() {

			public void onClick(View v) {

				System.out.println("volumeControlButtonPressed()");

				DeviceListAdapter.mAdapter=DeviceListAdapter.VOLUME_CONTROL;
				Intent it = new Intent (getActivity(), SubActivity.class);
				startActivity(it);
			}
		};

		/**
		 * Buttons are looked up in the root view passed in, because the fragment's own view is not
		 * yet set while onCreateView runs.
		 */
		private void setupViewComponent(View v) {

			System.out.println("setupViewComponent()");

			btnDeviceSetup = (Button) v.findViewById(R.id.btnDeviceSetup);
			btnDeviceSetup.setOnClickListener(deviceSetupButtonPressed);

			btnMultiRoom = (Button) v.findViewById(R.id.btnMultiRoom);
			btnMultiRoom.setOnClickListener(multiRoomButtonPressed);

			btnStereoPair = (Button) v.findViewById(R.id.btnStereoPair);
			btnStereoPair.setOnClickListener(stereoPairButtonPressed);

			btnVolumeControl = (Button) v.findViewById(R.id.btnVolumeControl);
			btnVolumeControl.setOnClickListener(volumeControlButtonPressed);
		}
	}

}
