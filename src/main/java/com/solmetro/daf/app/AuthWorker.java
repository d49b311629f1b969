package com.solmetro.daf.app;

import com.solmetro.daf.auth.AuthProtocol;

import java.security.AccessControlException;

/**
 * <p>performs the Auth protocol in a background thread</p>
 */
class AuthWorker extends GeneralWorker {

	protected AuthProcessParams params;

	AuthWorker(AuthProcessParams params) {
		super(params);
		this.params = params;
	}

	@Override
	protected void run() throws Exception {
		AuthProtocol proto = null;
		try {
			// authenticate the user
			proto = AuthProtocol.authenticate(this.params.getDevice(), this.params.getAuthToken(), this.params.getState());

			// input any required secrets
			if (proto.requiresExistingPassphrase()) {
				if (this.params.getPassphrase() != null) {
					proto.inputExistingPassphrase(this.params.getPassphrase());
				} else {
					// The callback is consulted only when no passphrase was set on the params.
					proto.inputExistingPassphrase(this.params.requestPassphrase());
				}				
			}

			// did we finish as expected?
			if (!proto.isFinished()) {
				throw new IllegalStateException("Authentication protocol did not complete as expected");
			}

			// deliver secret from auth to unlock data
			boolean result = DAFApplication.getInstance().deliverSecret(proto.getSecret());

			// check result (unlock = 'true', failed unlock = 'false')
			if (!result) {
				// A false result from deliverSecret is turned into an AccessControlException, so a
				// failed unlock surfaces as an exception from run.
				throw new AccessControlException("Authentication failed");
			}

		} finally {
			// proto is still null if authenticate threw; otherwise dispose runs on every exit
			// path, including failures.
			if (proto != null) {
				proto.dispose();
			}
		}		
	}

}
