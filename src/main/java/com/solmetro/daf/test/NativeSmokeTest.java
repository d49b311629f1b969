package com.solmetro.daf.test;

/** Reads the authToken data from environment variable DAF_AUTHDATA;
 * an empty token is used when it is not set.
 */
public class NativeSmokeTest {
	public static void main(String[] args) {
		// This uses a different native library from the device tests.
		System.loadLibrary("dafnativeprovider");
		System.out.println("loaded lib");
		
		String authData = System.getenv("DAF_AUTHDATA");
		if (authData == null) {
			authData = "";
		}
		// A null device makes Test take the enroll and authenticate forms that use no DADevice.
		Test.checkDevice(null, authData.getBytes());
	}
}
