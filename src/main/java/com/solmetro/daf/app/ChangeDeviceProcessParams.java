/*
 * Collects the inputs for moving protected data from an old device to a new one: each device with
 * its auth token, the stored state, an optional new user string and a passphrase or a callback
 * that supplies it. start() hands this object to a ChangeDeviceWorker, which reads these getters
 * while it runs, so every setter must be called before start(). The same passphrase unlocks the
 * old device and is set as the new one on the enrolled device.
 */
package com.solmetro.daf.app;

import com.solmetro.daf.DADevice;
import com.solmetro.daf.auth.AuthProtocol;

/**
 * may be extended
 */
public class ChangeDeviceProcessParams extends GeneralProcessParams {

	protected DADevice oldDevice;
	/**
	 * Both auth tokens default to an empty array rather than null, so the worker still passes a
	 * token when its setter is never called.
	 */
	protected byte[] oldAuthToken = new byte[0];
	protected DADevice newDevice;
	protected byte[] newAuthToken = new byte[0];
	protected byte[] state;
	/**
	 * When null, the worker leaves the enrolment's user string as the protocol sets it.
	 */
	protected byte[] newUserString = null; // can be null
	protected byte[] passphrase;
	protected PassphraseCallback passphraseCallback;

	private ChangeDeviceWorker worker;

	/**
	 * starts the control process
	 */
	public void start() {
		// The worker keeps a reference to this object rather than a copy, so fields changed after
		// this call may still be seen by the run.
		this.worker = new ChangeDeviceWorker(this);
		this.worker.execute();
	}

	public void setOldDevice(DADevice oldDevice) {
		this.oldDevice = oldDevice;
	}

	public DADevice getOldDevice() {
		return this.oldDevice;
	}

	public void setOldAuthToken(final byte[] oldAuthToken) {
		this.oldAuthToken = oldAuthToken;
	}

	public byte[] getOldAuthToken() {
		return this.oldAuthToken;
	}

	public void setNewDevice(DADevice newDevice) {
		this.newDevice = newDevice;
	}

	public DADevice getNewDevice() {
		return this.newDevice;
	}

	public void setNewAuthToken(final byte[] newAuthToken) {
		this.newAuthToken = newAuthToken;
	}

	public byte[] getNewAuthToken() {
		return this.newAuthToken;
	}
	
	/**
	 * @param state the state byte array
	 */
	public void setState(byte[] state) {
		this.state = state;
	}

	/**
	 * @return the state byte array
	 */
	public byte[] getState() {
		return this.state;
	}

	/**
	 * @return the user string extracted from the state buffer
	 */
	public byte[] getUserString() {
		// Parsed again from the current state on each call, so it reflects the most recent
		// setState.
		return AuthProtocol.extractUserString(getState());
	}

	public byte[] getNewUserString() {
		return this.newUserString;
	}

	public void setNewUserString(byte[] newUserString) {
		this.newUserString = newUserString;
	}

	public void setPassphrase(byte[] passphrase) {
		this.passphrase = passphrase;
	}

	public byte[] getPassphrase() {
		return this.passphrase;
	}

	public void setPassphraseCallback(PassphraseCallback callback) {
		this.passphraseCallback = callback;
	}

	byte[] requestPassphrase() throws Exception {
		if (this.passphraseCallback == null) {
			// The worker calls this only when getPassphrase() is null, so a call with neither a
			// passphrase nor a callback fails here.
			throw new IllegalStateException("cannot requestPassphrase without a passphraseCallback");
		}
		return this.passphraseCallback.getPassphrase();
	}
}
