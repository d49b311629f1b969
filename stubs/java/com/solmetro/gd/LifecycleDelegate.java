// Stand-in for the GD runtime's lifecycle delegate: the runtime's own screens are not part of this program, so each event is only logged.
package com.solmetro.gd;

import android.app.Activity;
import android.util.Log;

public class LifecycleDelegate {

	private static final String TAG = "GD.LifecycleDelegate";
	private final Activity activity;

	public LifecycleDelegate(Activity activity) {
		this.activity = activity;
	}

	private void log(String event) {
		Log.v(TAG, event + " " + activity.getClass().getSimpleName());
	}

	public void onCreate() {
		log("onCreate");
	}

	public void onStart() {
		log("onStart");
	}

	public void onStop() {
		log("onStop");
	}

	public void onPause() {
		log("onPause");
	}

	public void onResume() {
		log("onResume");
	}

	public void onDestroy() {
		log("onDestroy");
	}

	public void onUserInteraction() {
		log("onUserInteraction");
	}
}
