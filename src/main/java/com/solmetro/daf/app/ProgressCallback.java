package com.solmetro.daf.app;

/**
 * Progress of a DAF process; every method is called on the main thread.
 */
public interface ProgressCallback {

	/**
	 * the process is starting
	 */
	void onStart();

	/**
	 * the process completed
	 */
	void onSuccess();

	/**
	 * the process failed
	 */
	void onError(Exception exception);
}
