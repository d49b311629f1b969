/*
 * Loads the dafprovider native library, then runs Test.checkDevice on a new class-2 device with an
 * empty auth token.
 */
package com.solmetro.daf.test;

import com.solmetro.daf.class2.Class2Device;

public class Class2SmokeTest {
	public static void main(String[] args) {
		System.loadLibrary("dafprovider");
		System.out.println("loaded lib");
		Class2Device device = new Class2Device();
		Test.checkDevice(device);
	}
}
