/*
 * Drives one full pass of the authentication protocols: enroll with a first passphrase,
 * authenticate with it, change to a second passphrase, then authenticate with that. The secret and
 * state from enrollment, and later from the change step, are what the following protocols start
 * from and must reproduce. A null device selects the AuthProtocol overloads that take no device.
 */
package com.solmetro.daf.test;

import com.solmetro.daf.DADevice;
import com.solmetro.daf.auth.AuthProtocol;

import java.util.Arrays;

public class Test {

	/**
	 * Checks made since the last start; static, so shared by every run in the JVM.
	 */
	private static int check_count;

	private static void start(String what) {
		System.out.println("test starting: " + what);
		check_count = 0;
	}

	/**
	 * Counts before testing, so a failing check is included; the thrown Error ends the run before
	 * finish prints.
	 */
	private static void check(boolean v, String why) {
		check_count++;
		if (!v) {
			throw new Error(why);
		}
	}

	private static void finish() {
		System.out.println("test finished (" + check_count + " checks)");
	}

	/**
	 * Uses an empty auth token, as the device-class smoke tests do.
	 */
	public static void checkDevice(DADevice device) {
		checkDevice(device, "".getBytes());
	}

	/** Throws Error or RuntimeException if anything seems to not be working.
	 * @param device device to run tests on
	 */
	public static void checkDevice(DADevice device, byte[] authToken) {

		byte[] pp1 = "passphrase1".getBytes();
		byte[] pp2 = "passphrase2".getBytes();

		start("checkDevice for " + device + " authToken '" + new String(authToken)+ "'");

		AuthProtocol proto;
		if (device != null) {
			proto = AuthProtocol.enroll(device, authToken);
		} else {
			proto = AuthProtocol.enroll(authToken);
		}

		// A passphrase is supplied only when asked; either way the protocol must then report
		// finished.
		if (proto.requiresNewPassphrase()) {
			proto.inputNewPassphrase(pp1);
		}
		check(proto.isFinished(), "enrollment protocol did not finish");

		byte[] secret = proto.getNewSecret();
		byte[] state = proto.getState();
		check(secret != null, "secret not output by enrollment");
		check(state != null, "state not output by enrollment");

		// Secret and state are read out before disposal and used by the next protocol.
		proto.dispose();

		if (device != null) {
			proto = AuthProtocol.authenticate(device, authToken, state);
		} else {
			proto = AuthProtocol.authenticate(authToken, state);
		}

		if (proto.requiresExistingPassphrase()) {
			proto.inputExistingPassphrase(pp1);
		}
		check(proto.isFinished(), "auth protocol did not finish");
		// Authenticating from the enrollment state with pp1 must give back the enrolled secret.
		check(
			Arrays.equals(proto.getSecret(), secret),
			"auth protocol returned wrong secret");
		
		proto.dispose();

		if (device != null) {
			proto = AuthProtocol.changePassphrase(device, authToken, state);
		} else {
			proto = AuthProtocol.changePassphrase(authToken, state);
		}

		if (proto.requiresExistingPassphrase()) {
			proto.inputExistingPassphrase(pp1);
		}
		if (proto.requiresNewPassphrase()) {
			proto.inputNewPassphrase(pp2);
		}
		check(proto.isFinished(), "change protocol did not finish");
		// The change protocol must first yield the old secret before issuing a new one.
		check(
			Arrays.equals(proto.getSecret(), secret),
			"change protocol returned wrong secret");

		// From here secret and state are the changed ones, so the last check expects them with
		// pp2.
		secret = proto.getNewSecret();
		state = proto.getState();
		check(secret != null, "secret not output by change protocol");
		check(state != null, "state not output by change protocol");
		
		proto.dispose();

		if (device != null) {
			proto = AuthProtocol.authenticate(device, authToken, state);
		} else {
			proto = AuthProtocol.authenticate(authToken, state);
		}

		if (proto.requiresExistingPassphrase()) {
			proto.inputExistingPassphrase(pp2);
		}
		check(proto.isFinished(), "reauth protocol did not finish");
		check(
			Arrays.equals(proto.getSecret(), secret),
			"reauth protocol returned wrong secret");

		proto.dispose();

		finish();
	}

}
