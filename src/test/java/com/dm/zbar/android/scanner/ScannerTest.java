/*
 * Robolectric tests of the scanner activity. scan() sets whether a camera is reported, launches
 * ZBarScannerActivity with a ProvScanValidator and, when there is a camera, feeds frames through
 * CameraFrames. Each test then reads the result code and extras that the activity set.
 */
package com.dm.zbar.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jaltarix.passwearforgood.ProvScanValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The scanner reads a QR code from the camera's preview frames and returns what its validator
 * makes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private ZBarScannerActivity scan(String shown, boolean camera) throws Exception {
		// This decides whether the package manager reports a camera feature for this run.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZBarScannerActivity.class)
				.putExtra(ZBarConstants.VALIDATOR, new ProvScanValidator());
		ZBarScannerActivity activity = Robolectric.buildActivity(ZBarScannerActivity.class, intent).setup().get();
		if (camera) {
			// Blank frames come first, so the scanner sees frames with no readable code before the
			// real one.
			CameraFrames.show(activity, null);
			// Rotated copies are shown only until one is read and the activity is finishing.
			CameraFrames.show(activity, shown);
		}
		return activity;
	}

	@Test
	public void returnsTheTextTheValidatorAccepts() throws Exception {
		// The validator accepts this text, so it comes back unchanged with RESULT_OK.
		ShadowActivity result = shadowOf(scan("a2V5:PROV", true));
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals("a2V5:PROV", result.getResultIntent().getStringExtra(ZBarConstants.SCAN_RESULT));
	}

	@Test
	public void returnsInvalidForACodeTheValidatorRefuses() throws Exception {
		// The refused text is replaced by INVALID before it is returned.
		ShadowActivity result = shadowOf(scan("a2V5:AUTH", true));
		assertEquals("INVALID", result.getResultIntent().getStringExtra(ZBarConstants.SCAN_RESULT));
	}

	@Test
	public void cancelsWithoutACamera() throws Exception {
		// No frames are shown here; the test expects the activity to cancel and finish by itself.
		ZBarScannerActivity activity = scan(null, false);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
