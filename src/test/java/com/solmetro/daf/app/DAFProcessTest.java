/*
 * Runs the DAF enrolment, authentication, passphrase-change and device-change processes on device
 * classes 0 to 4, with no UI. App returns a plain Activity for both provisioning and
 * authentication, so any screen the application starts does nothing. Each process is configured
 * through its params object, given a Progress, started, and then driven by running the main looper
 * until the worker reports. The tests check the callback outcome, the application's locked state
 * and the user string read back from the device.
 */
package com.solmetro.daf.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DADevice;
import com.solmetro.daf.DAMessage;
import com.solmetro.daf.basic.BasicMetaData;
import com.solmetro.daf.class0.Class0Device;
import com.solmetro.daf.class1.Class1Device;
import com.solmetro.daf.class2.Class2Device;
import com.solmetro.daf.class3.Class3Device;
import com.solmetro.daf.class4.Class4Device;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The DAF processes through their params, workers and progress callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DAFProcessTest.App.class)
public class DAFProcessTest {

	public static class App extends DAFApplication {
		@Override
		protected Class<?> getProvisioningActivityClass() {
			return Activity.class;
		}

		@Override
		protected Class<?> getAuthenticationActivityClass(AuthenticationWarning warning) {
			return Activity.class;
		}
	}

	static final byte[] PP1 = "passphrase1".getBytes();
	static final byte[] PP2 = "passphrase2".getBytes();

	static class Progress implements ProgressCallback {
		boolean started;
		boolean succeeded;
		Exception error;

		@Override
		public void onStart() {
			started = true;
		}

		@Override
		public void onSuccess() {
			succeeded = true;
		}

		@Override
		public void onError(Exception exception) {
			error = exception;
		}

		/** Runs the main looper until the worker has reported. */
		Progress await() throws InterruptedException {
			// Allows the worker up to 20 s. The loop gives up silently at the deadline, so a
			// timeout surfaces as the caller's failing succeeded or error assertion.
			long end = System.currentTimeMillis() + 20000;
			while (!succeeded && error == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			// Holds on both success and failure: onStart must have arrived before the worker's
			// final report.
			assertTrue("onStart first", started);
			return this;
		}
	}

	private static DAFApplication app() {
		return DAFApplication.getInstance();
	}

	private static Progress enroll(DADevice device, byte[] passphrase, byte[] user) throws Exception {
		EnrollProcessParams params = DAFApplication.enroll(device);
		params.setPassphrase(passphrase);
		params.setNewUserString(user);
		Progress progress = new Progress();
		params.setProgressCallback(progress);
		params.start();
		return progress.await();
	}

	private static Progress authenticate(DADevice device, final byte[] passphrase) throws Exception {
		AuthProcessParams params = DAFApplication.authenticate(device);
		params.setPassphraseCallback(() -> passphrase);
		Progress progress = new Progress();
		params.setProgressCallback(progress);
		params.start();
		return progress.await();
	}

	@Test
	public void enrollWithoutPassphraseOnSingleFactorDevice() throws Exception {
		// The three bytes become the device's identity. Both path flags are set before enrolling,
		// and enrolling then succeeds with a null passphrase.
		Class0Device device = new Class0Device(new byte[] { 1, 2, 3 });
		BasicMetaData info = (BasicMetaData) device.getInfo();
		info.setFlag(DAAttrib.AUTHENTIC_PATH, true);
		info.setFlag(DAAttrib.PROTECTED_PATH, true);

		Progress progress = enroll(device, null, "alice".getBytes());

		assertNull(progress.error);
		assertTrue(progress.succeeded);
		assertTrue(app().isUnlocked());
		// The user string is read from fresh authenticate params without starting them, showing
		// that enrolment stored it.
		assertArrayEquals("alice".getBytes(), DAFApplication.authenticate(device).getUserString());
	}

	@Test
	public void authenticateAsksForThePassphraseAndUnlocks() throws Exception {
		Class1Device device = new Class1Device();
		assertTrue(enroll(device, PP1, null).succeeded);
		// Locks the application so that the authentication that follows has to unlock it again.
		app().setIdleLock();
		assertFalse(app().isUnlocked());

		Progress progress = authenticate(device, PP1);

		assertNull(progress.error);
		assertTrue(progress.succeeded);
		assertTrue(app().isUnlocked());
	}

	@Test
	public void changePassphrase() throws Exception {
		Class2Device device = new Class2Device();
		assertTrue(enroll(device, PP1, null).succeeded);

		ChangePassphraseProcessParams params = DAFApplication.changePassphrase(device);
		params.setExistingPassphrase(PP1);
		params.setNewPassphrase(PP2);
		Progress progress = new Progress();
		params.setProgressCallback(progress);
		params.start();
		assertNull(progress.await().error);

		app().setIdleLock();
		// After the change only PP2 is tried, and it authenticates.
		assertTrue(authenticate(device, PP2).succeeded);
		assertTrue(app().isUnlocked());
	}

	@Test
	public void aClass2DeviceSignsWithAKeyOfItsOwn() throws Exception {
		DAMessage msg = DAMessage.build("salt".getBytes(), null, null, null);
		// Signs with session key 0. The assertion then requires the ciphertext to differ from
		// HmacSHA256 of the same salt under a four-byte zero-filled key.
		new Class2Device().createSession(null).getKey(0).sign(msg);
		Mac zeros = Mac.getInstance("HmacSHA256");
		zeros.init(new SecretKeySpec(new byte[4], "HmacSHA256"));
		assertFalse(Arrays.equals(zeros.doFinal("salt".getBytes()), msg.getCiphertext()));
	}

	@Test
	public void changeDevice() throws Exception {
		Class3Device oldDevice = new Class3Device();
		Class4Device newDevice = new Class4Device();
		assertTrue(enroll(oldDevice, PP1, "bob".getBytes()).succeeded);

		ChangeDeviceProcessParams params = new ChangeDeviceProcessParams();
		params.setOldDevice(oldDevice);
		params.setNewDevice(newDevice);
		// The old device's state comes from unstarted authenticate params. Afterwards the new
		// device accepts the same PP1 and returns the new user string "carol".
		params.setState(DAFApplication.authenticate(oldDevice).getState());
		params.setNewUserString("carol".getBytes());
		params.setPassphrase(PP1);
		Progress progress = new Progress();
		params.setProgressCallback(progress);
		params.start();
		assertNull(progress.await().error);

		app().setIdleLock();
		assertTrue(authenticate(newDevice, PP1).succeeded);
		assertArrayEquals("carol".getBytes(), DAFApplication.authenticate(newDevice).getUserString());
	}

	@Test
	public void wrongPassphraseFailsAndStaysLocked() throws Exception {
		Class4Device device = new Class4Device();
		assertTrue(enroll(device, PP1, null).succeeded);
		app().setIdleLock();

		Progress progress = authenticate(device, PP2);

		assertNotNull(progress.error);
		assertFalse(progress.succeeded);
		assertFalse(app().isUnlocked());
		// The process reports this exact message; the user is not told whether the passphrase was
		// wrong or the device did not match.
		assertEquals("wrong passphrase, or not this device", progress.error.getMessage());
	}
}
