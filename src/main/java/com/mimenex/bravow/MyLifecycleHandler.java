/*
 * Prints a line to standard output for each activity lifecycle callback it receives, giving the
 * event and the activity's class name relative to the app package; it only receives callbacks once
 * it has been registered with the Application.
 */
package com.mimenex.bravow;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Logs each activity's lifecycle events; it keeps no state.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	/**
	 * Every callback follows this pattern, so the console reads as a running trace such as
	 * "onActivityCreated: MainActivity" followed by its start and resume, across every screen.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		System.out.println("onActivityCreated: " + activity.getLocalClassName());
	}

	@Override
	public void onActivityStarted(Activity activity) {
		System.out.println("onActivityStarted: " + activity.getLocalClassName());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		System.out.println("onActivityResumed: " + activity.getLocalClassName());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		System.out.println("onActivityPaused: " + activity.getLocalClassName());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		System.out.println("onActivityStopped: " + activity.getLocalClassName());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		System.out.println("onActivitySaveInstanceState: " + activity.getLocalClassName());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		System.out.println("onActivityDestroyed: " + activity.getLocalClassName());
	}
}
