/*
 * Loads the dafprovider native library, then runs Test.checkDevice on a new class-1 device with an
 * empty auth token.
 */
package com.solmetro.daf.test;

import com.solmetro.daf.class1.Class1Device;

public class Class1SmokeTest {
	public static void main(String[] args) {
		System.loadLibrary("dafprovider");
		System.out.println("loaded lib");
		Class1Device device = new Class1Device();
		Test.checkDevice(device);
	}
}
