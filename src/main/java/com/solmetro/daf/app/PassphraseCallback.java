package com.solmetro.daf.app;

/**
 * Asked for a passphrase by a worker, on its background thread, when the protocol needs one and
 * none was set on the params.
 */
public interface PassphraseCallback {

	/**
	 * @return the passphrase; throwing fails the process
	 */
	byte[] getPassphrase() throws Exception;
}
