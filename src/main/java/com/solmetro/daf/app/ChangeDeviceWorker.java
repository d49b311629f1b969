package com.solmetro.daf.app;

import com.solmetro.daf.auth.AuthProtocol;

import java.security.AccessControlException;

/**
 * <p>performs the device change (authentication on the old device, enrollment on the new one)
 *    in a background thread</p>
 */
class ChangeDeviceWorker extends GeneralWorker {

	ChangeDeviceProcessParams params;

	ChangeDeviceWorker(ChangeDeviceProcessParams params) {
		super(params);
		this.params = params;
	}

	@Override
	protected void run() throws Exception {
		AuthProtocol oldProto = null;
		AuthProtocol newProto = null;
		try {
			oldProto = AuthProtocol.authenticate(this.params.getOldDevice(), this.params.getOldAuthToken(), this.params.getState());
			// Both protocols are set up before any passphrase is requested, so a failure here
			// never reaches the callback.
			newProto = AuthProtocol.enroll(this.params.getNewDevice(), this.params.getNewAuthToken());

			if (this.params.getNewUserString() != null) {
				newProto.setUserString(this.params.getNewUserString());
			}

			// Fetched before checking whether either protocol needs it, so the callback may run
			// even when neither does.
			byte[] passphrase = this.params.getPassphrase();
			if (passphrase == null) {
				passphrase = this.params.requestPassphrase();
			}

			if (oldProto.requiresExistingPassphrase()) {
				oldProto.inputExistingPassphrase(passphrase);
			}
			if (newProto.requiresNewPassphrase()) {
				newProto.inputNewPassphrase(passphrase);
			}

			// make sure we finished each protocol as expected
			if (!oldProto.isFinished()) {
				throw new IllegalStateException("Authentication protocol did not complete as expected (for device change)");
			}
			if (!newProto.isFinished()) {
				throw new IllegalStateException("Enrollment protocol did not complete as expected (for device change)");
			}

			// we're good, so do the actual work of converting all of the stored secrets
			boolean result = DAFApplication.getInstance().changeSecretAndStartupData(oldProto.getSecret(), newProto.getNewSecret(), newProto.getState());

			// check the result
			if (!result) {
				throw new AccessControlException("Device change failed");
			}

		} finally {
			// Each protocol is disposed separately; the null checks cover authenticate or enroll
			// throwing before assignment.
			if (oldProto != null) {
				oldProto.dispose();
			}
			if (newProto != null) {
				newProto.dispose();
			}
		}		
	}

}
