package com.solmetro.daf.app;

import com.solmetro.daf.auth.AuthProtocol;

/**
 * may be extended
 */
public class AuthProcessParams extends GeneralProcessParams {

	/**
	 * Starts as an empty array rather than null, so the worker passes a zero-length token unless
	 * setAuthToken is called.
	 */
	protected byte[] authToken = new byte[0];
	protected byte[] state;
	protected byte[] passphrase;
	protected PassphraseCallback passphraseCallback;

	protected AuthWorker worker;

	/**
	 * starts the control process
	 */
	public void start() {
		// Each call creates a new worker and replaces the stored reference to any earlier one.
		this.worker = new AuthWorker(this);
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
		return state;
	}

	/**
	 * @return the user string extracted from the state buffer
	 */
	public byte[] getUserString() {
		return AuthProtocol.extractUserString(getState());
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


	public void setAuthToken(final byte[] authToken) {
		this.authToken = authToken;
	}

	public byte[] getAuthToken() {
		return this.authToken;
	}

	/**
	 * Reached only when the protocol needs a passphrase and none was set; without a callback the
	 * worker fails with IllegalStateException.
	 */
	byte[] requestPassphrase() throws Exception {
		if (this.passphraseCallback == null) {
			throw new IllegalStateException("cannot requestPassphrase without a passphraseCallback");
		}
		return this.passphraseCallback.getPassphrase();
	}

}
