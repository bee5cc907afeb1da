/*
 * Registers MyLifecycleHandler for activity lifecycle events when the application process starts.
 */
package com.mimenex.bravow;

import android.app.Application;

public class MyApplication extends Application {

	@Override
	public void onCreate() {		
		registerActivityLifecycleCallbacks(new MyLifecycleHandler());
	}
	
}
