/*
 * Collects the inputs for changing the passphrase on one device: auth token, stored state, an
 * optional new user string, and the existing and new passphrases, each with its own callback.
 * start() hands this object to a ChangePassphraseWorker, which reads the getters during its run.
 * For each passphrase the protocol requires, the worker uses the value set here and falls back to
 * the matching request method only when that value is null.
 */
package com.solmetro.daf.app;

import com.solmetro.daf.auth.AuthProtocol;

/**
 * may be extended
 */
public class ChangePassphraseProcessParams extends GeneralProcessParams {

	/**
	 * Defaults to an empty array so the worker never passes a null token when setAuthToken is
	 * skipped.
	 */
	protected byte[] authToken = new byte[0];
	protected byte[] state;
	/**
	 * Null keeps the current user string; the worker calls setUserString only when this is set.
	 */
	protected byte[] newUserString = null; // can be null
	protected byte[] existingPassphrase;
	protected PassphraseCallback existingPassphraseCallback;
	protected byte[] newPassphrase;
	/**
	 * Separate callbacks let the existing and new passphrases be supplied independently, for
	 * example prompting only for the new one when the existing one is already set.
	 */
	protected PassphraseCallback newPassphraseCallback;

	private ChangePassphraseWorker worker;

	/**
	 * starts the control process
	 */
	public void start() {
		this.worker = new ChangePassphraseWorker(this);
		this.worker.execute();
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
		// Parsed from whatever state is set at call time.
		return AuthProtocol.extractUserString(getState());
	}

	public byte[] getNewUserString() {
		return this.newUserString;
	}

	public void setNewUserString(byte[] newUserString) {
		this.newUserString = newUserString;
	}

	public void setExistingPassphrase(byte[] passphrase) {
		this.existingPassphrase = passphrase;
	}

	public byte[] getExistingPassphrase() {
		return this.existingPassphrase;
	}

	public void setExistingPassphraseCallback(PassphraseCallback callback) {
		this.existingPassphraseCallback = callback;
	}

	public void setNewPassphrase(byte[] passphrase) {
		this.newPassphrase = passphrase;
	}

	public byte[] getNewPassphrase() {
		return this.newPassphrase;
	}

	public void setNewPassphraseCallback(PassphraseCallback callback) {
		this.newPassphraseCallback = callback;
	}

	public void setAuthToken(final byte[] authToken) {
		this.authToken = authToken;
	}

	public byte[] getAuthToken() {
		return this.authToken;
	}

	byte[] requestExistingPassphrase() throws Exception {
		if (this.existingPassphraseCallback == null) {
			// Reached only when the protocol needs the existing passphrase and none was set, so a
			// missing callback ends the run with this exception.
			throw new IllegalStateException("cannot requestExistingPassphrase without an existingPassphraseCallback");
		}
		return this.existingPassphraseCallback.getPassphrase();
	}

	byte[] requestNewPassphrase() throws Exception {
		if (this.newPassphraseCallback == null) {
			// Mirrors the existing-passphrase check, for the new passphrase.
			throw new IllegalStateException("cannot requestNewPassphrase without an newPassphraseCallback");
		}
		return this.newPassphraseCallback.getPassphrase();
	}

}
