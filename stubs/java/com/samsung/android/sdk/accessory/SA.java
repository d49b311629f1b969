// Stand-in for the Samsung Accessory SDK entry point; a test makes the SDK unsupported with setSupported(false).
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
	private static volatile boolean supported = true;

	/** Test hook: whether this device has the accessory framework (true unless set). */
	public static void setSupported(boolean isSupported) {
		supported = isSupported;
	}

	public void initialize(Context context) throws SsdkUnsupportedException {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (!supported) {
			throw new SsdkUnsupportedException("the accessory framework is not installed on this device");
		}
	}
}
