/*
 * Loads the dafprovider native library, then runs Test.checkDevice on a new class-4 device with an
 * empty auth token.
 */
package com.solmetro.daf.test;

import com.solmetro.daf.class4.Class4Device;

public class Class4SmokeTest {
	public static void main(String[] args) {
		System.loadLibrary("dafprovider");
		System.out.println("loaded lib");
		Class4Device device = new Class4Device();
		Test.checkDevice(device);
	}
}
