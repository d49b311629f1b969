package com.solmetro.daf.app;

import com.solmetro.daf.auth.AuthProtocol;

import java.security.AccessControlException;

/**
 * <p>performs the Enroll protocol in a background thread</p>
 */
class EnrollWorker extends GeneralWorker {

	protected EnrollProcessParams params;

	EnrollWorker(EnrollProcessParams params) {
		super(params);
		this.params = params;
	}

	@Override
	protected void run() throws Exception {
		AuthProtocol proto = null;
		try {
			// The protocol is created inside the try so that finally disposes it after any later
			// failure. If enroll itself throws, proto stays null and there is nothing to dispose.
			proto = AuthProtocol.enroll(this.params.getDevice(), this.params.getAuthToken());

			if (this.params.getNewUserString() != null) {
				proto.setUserString(this.params.getNewUserString());
			}

			// input the new passphrase if the device asks for one
			if (proto.requiresNewPassphrase()) {
				if (this.params.getPassphrase() != null) {
					proto.inputNewPassphrase(this.params.getPassphrase());
				} else {
					proto.inputNewPassphrase(this.params.requestPassphrase());
				}
			}

			// did we finish as expected?
			if (!proto.isFinished()) {
				throw new IllegalStateException("Enrollment protocol did not complete as expected");
			}

			// an enrollment has no old secret
			boolean result = DAFApplication.getInstance().changeSecretAndStartupData(null, proto.getNewSecret(), proto.getState());

			if (!result) {
				throw new AccessControlException("Enrollment failed");
			}

		} finally {
			if (proto != null) {
				proto.dispose();
			}
		}
	}

}
