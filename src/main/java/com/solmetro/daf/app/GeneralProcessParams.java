package com.solmetro.daf.app;

import com.solmetro.daf.DADevice;

/**
 * What every DAF process is given: the device and the progress callback.
 */
public abstract class GeneralProcessParams {

	protected DADevice device;
	/**
	 * May be null; the process then runs without reporting.
	 */
	protected ProgressCallback progressCallback;

	public void setDevice(DADevice device) {
		this.device = device;
	}

	public DADevice getDevice() {
		return this.device;
	}

	public void setProgressCallback(ProgressCallback callback) {
		this.progressCallback = callback;
	}
}
