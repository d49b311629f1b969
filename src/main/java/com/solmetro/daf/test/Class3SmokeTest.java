/*
 * Loads the dafprovider native library, then runs Test.checkDevice on a new class-3 device with an
 * empty auth token.
 */
package com.solmetro.daf.test;

import com.solmetro.daf.class3.Class3Device;

public class Class3SmokeTest {
	public static void main(String[] args) {
		System.loadLibrary("dafprovider");
		System.out.println("loaded lib");
		Class3Device device = new Class3Device();
		Test.checkDevice(device);
	}
}
