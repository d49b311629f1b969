/*
 * Loads the dafprovider native library, then runs the shared Test checks on a class-0 device built
 * from a three-byte array.
 */
package com.solmetro.daf.test;

import com.solmetro.daf.class0.Class0Device;

public class Class0SmokeTest {

	public static void main(String[] args) {
		System.loadLibrary("dafprovider");
		System.out.println("loaded lib");
		Class0Device device = new Class0Device( new byte[]{1, 2, 3} );
		Test.checkDevice(device);
	}
	
}
