package com.solmetro.daf.app;

/**
 * may be extended
 */
public class EnrollProcessParams extends GeneralProcessParams {

	/**
	 * Starts as an empty array rather than null, so the worker passes a zero-length token unless
	 * setAuthToken is called.
	 */
	protected byte[] authToken = new byte[0];
	/**
	 * When null, the worker skips setUserString.
	 */
	protected byte[] newUserString = null; // can be null
	/**
	 * When set, this is used instead of asking passphraseCallback.
	 */
	protected byte[] passphrase;
	protected PassphraseCallback passphraseCallback;

	private EnrollWorker worker;

	/**
	 * starts the control process
	 */
	public void start() {
		// Each call creates and runs a new worker and replaces the reference to the previous one.
		this.worker = new EnrollWorker(this);
		this.worker.execute();
	}

	public void setAuthToken(final byte[] authToken) {
		this.authToken = authToken;
	}

	public byte[] getAuthToken() {
		return this.authToken;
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

	/**
	 * Reached only when the protocol needs a new passphrase and none was set.
	 */
	byte[] requestPassphrase() throws Exception {
		// With no callback, the IllegalStateException fails the process through onError.
		if (this.passphraseCallback == null) {
			throw new IllegalStateException("cannot requestPassphrase without a passphraseCallback");
		}
		return this.passphraseCallback.getPassphrase();
	}
}
