package com.solmetro.daf.app;

import android.os.Handler;
import android.os.Looper;

/**
 * <p>runs a process: onStart on the main thread, run() in a background thread, then onSuccess or
 *    onError on the main thread</p>
 */
abstract class GeneralWorker {

	private final GeneralProcessParams params;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	GeneralWorker(GeneralProcessParams params) {
		this.params = params;
	}

	/**
	 * the work of the process; any exception it throws goes to onError
	 */
	protected abstract void run() throws Exception;

	void execute() {
		// Read once here, so a later setProgressCallback does not affect this run.
		final ProgressCallback callback = this.params.progressCallback;
		this.mainHandler.post(() -> {
			if (callback != null) {
				callback.onStart();
			}
			// The thread starts only after onStart has returned, so onStart always comes before
			// onSuccess or onError.
			new Thread(() -> {
				Exception error = null;
				try {
					run();
				} catch (Throwable t) {
					// An Error (a missing native library, say) fails the process too, rather than
					// leaving it without an outcome.
					error = t instanceof Exception ? (Exception) t : new Exception(t);
				}
				final Exception failure = error;
				this.mainHandler.post(() -> {
					// Without a callback, the outcome is dropped.
					if (callback == null) {
						return;
					}
					if (failure == null) {
						callback.onSuccess();
					} else {
						callback.onError(failure);
					}
				});
			}, "DAF worker").start();
		});
	}
}
