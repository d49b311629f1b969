package com.solmetro.daf.app;

import com.solmetro.daf.auth.AuthProtocol;

import java.security.AccessControlException;

/**
 * <p>performs the Change passphrase protocol in a background thread</p>
 */
class ChangePassphraseWorker extends GeneralWorker {

	protected ChangePassphraseProcessParams params;

	ChangePassphraseWorker(ChangePassphraseProcessParams params) {
		super(params);
		this.params = params;
	}

	@Override
	protected void run() throws Exception {
		AuthProtocol proto = null;
		try {
			proto = AuthProtocol.changePassphrase(this.params.getDevice(), this.params.getAuthToken(), this.params.getState());

			// if we're changing the user string, do it now
			if (this.params.getNewUserString() != null) {
				// Applied before any passphrase is input, and only when a new user string was
				// given.
				proto.setUserString(this.params.getNewUserString());
			}

			// input any required secrets
			if (proto.requiresExistingPassphrase()) {
				if (this.params.getExistingPassphrase() != null) {
					proto.inputExistingPassphrase(this.params.getExistingPassphrase());
				} else {
					proto.inputExistingPassphrase(this.params.requestExistingPassphrase());
				}				
			}
			// Checked after the existing passphrase, so when both are needed the
			// existing-passphrase callback runs first.
			if (proto.requiresNewPassphrase()) {
				if (this.params.getNewPassphrase() != null) {
					proto.inputNewPassphrase(this.params.getNewPassphrase());
				} else {
					proto.inputNewPassphrase(this.params.requestNewPassphrase());
				}				
			}

			// make sure we finished the protocol as expected
			if (!proto.isFinished()) {
				throw new IllegalStateException("Change passphrase protocol did not complete as expected");
			}

			// we're good, so do the actual work of converting all of the stored secrets
			boolean result = DAFApplication.getInstance().changeSecretAndStartupData(proto.getSecret(), proto.getNewSecret(), proto.getState());

			// check the result
			if (!result) {
				throw new AccessControlException("Passphrase change failed");
			}

		} finally {
			// proto is null only if changePassphrase threw; otherwise dispose runs on every exit
			// path.
			if (proto != null) {
				proto.dispose();
			}
		}		
	}
}
