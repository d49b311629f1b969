// Stand-in for the GD runtime's entry point: it registers nothing and hands authorisation to the DAF application.
package com.solmetro.gd;

import android.app.Activity;

import com.solmetro.daf.app.DAFApplication;

public final class GDAndroid {

	private static final GDAndroid INSTANCE = new GDAndroid();

	public static GDAndroid getInstance() {
		return INSTANCE;
	}

	/**
	 * The runtime would take over the activity's security screens; this stand-in has none.
	 */
	public void activityInit(Activity activity) {
	}

	/**
	 * Asks the DAF application what the container needs: provisioning, authentication or nothing.
	 * The listener would receive the runtime's events; this stand-in sends none.
	 */
	public void authorize(Object listener) {
		DAFApplication.getInstance().authorize(null);
	}
}
