/*
 * Drives ProvisioningActivity through its steps with PhoneTests helpers: next waits for a started
 * activity, scan feeds the scanner result, and shown with assertError checks the error screen. The
 * wearable is a Watch on bus node "watch". Its refused and answering flags make it drop one
 * message type or every message, which exercises the failure paths. Watch.slot() reads what the
 * wearable stored under the lock GUID, so a test can check the wearable's side once the phone's
 * wizard ends.
 */
package com.jaltarix.passwearforgood;

import static com.jaltarix.passwearforgood.PhoneTests.assertError;
import static com.jaltarix.passwearforgood.PhoneTests.await;
import static com.jaltarix.passwearforgood.PhoneTests.next;
import static com.jaltarix.passwearforgood.PhoneTests.scan;
import static com.jaltarix.passwearforgood.PhoneTests.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaltarix.licenseserver.LicenseServer;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwearforgood.PhoneTests.Step;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Provisioning from the start of the wizard, with the wearable played by the wearable app's own
 * message handler: the licence (which the licence server refuses), then, from a stored stage past
 * it, the wearable, its QR code, the password and the DAF enrolment.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

	private AuthApplication app;
	private Watch watch;

	@Before
	public void setUp() throws Exception {
		app = (AuthApplication) RuntimeEnvironment.getApplication();
		watch = PhoneTests.withWatch(app);
	}

	private ProvisioningActivity wizard() {
		Intent provisioning = PhoneTests.launch(app);
		assertEquals(ProvisioningActivity.class.getName(), provisioning.getComponent().getClassName());
		return Robolectric.buildActivity(ProvisioningActivity.class, provisioning).setup().get();
	}

	@Test
	public void theLicenceServerRefusesTheRegistration() throws Exception {
		// The licence server listens on the port named by LICENSE_PORT. It is stopped in finally
		// so that a failed assertion does not leave the port bound.
		LicenseServer server = LicenseServer.start(Integer.parseInt(Environment.SINGLETON.get(Environment.Variable.LICENSE_PORT)));
		try {
			ProvisioningActivity wizard = wizard();
			Step<LicenceHandholdActivity> handhold = next(wizard, LicenceHandholdActivity.class);
			handhold.activity.findViewById(R.id.goButton).performClick();
			handhold.returnResult();
			// The server refuses this token. The error screen shows ERROR_LICENSE_NOT_FOUND, and
			// afterwards Storage flags the licence as expired, which needs polling, and holds no
			// licence.
			scan(wizard, "{\"token\":\"t-1\",\"type\":\"user\",\"email\":\"a@example.com\",\"subType\":\"pro\"}");

			assertError(shown(ErrorScreenActivity.class), Error.ERROR_LICENSE_NOT_FOUND);
			await("the licence marked expired", () -> Storage.getInstance().isLicenceExpired(app));
			assertNull(Storage.getInstance().getLicense(app));

			// the licence is scanned again
			scan(wizard, "no token");
			next(wizard, LicenceHandholdActivity.class);
			assertError(shown(ErrorScreenActivity.class), Error.ERROR_LICENSE_INVALID_TOKEN);
		} finally {
			server.stop();
		}
	}

	private ProvisioningActivity provisionUpToTheScan(String scanned) throws Exception {
		return PhoneTests.provisionUpToTheScan(app, watch, scanned);
	}

	@Test
	public void provisionsTheWearableAndEnrollsTheContainer() throws Exception {
		ProvisioningActivity wizard = provisionUpToTheScan(null);
		PhoneTests.newPassword(wizard, "first");
		await("the enrolment", () -> wizard.isFinishing());
		assertTrue(app.isUnlocked());
		assertNotNull("key data on the wearable", watch.slot().getData());
		// On success the stored stage returns to the first step, and PhoneTests.launch then
		// returns no provisioning intent.
		assertEquals(ProvisioningActivity.Stage.LICENCE_HANDHOLD, PfgStorage.getInstance().getProvisioningStage(app));
		// Polls until the iteration count stored on the wearable equals the phone's skey iteration
		// count.
		await("DONE on the wearable", () -> watch.slot().getIterations() == Storage.getInstance().getSkeyIterations(app));
		assertNull("the lock screen next time", PhoneTests.launch(app));
	}

	@Test
	public void anEnrolmentTheWearableDoesNotAnswerAsksForThePasswordOnce() throws Exception {
		// The Watch ignores SETD, so the enrolment gets no answer. The wizard asks for the
		// password once more, and the loop then checks that no further PasswordActivity is
		// started.
		watch.refused = Crypto.MessageType.SETD;
		ProvisioningActivity wizard = provisionUpToTheScan(null);
		PhoneTests.newPassword(wizard, "first");
		next(wizard, PasswordActivity.class);
		for (ShadowActivity.IntentForResult s; (s = shadowOf(wizard).getNextStartedActivityForResult()) != null; )
			assertNotEquals(PasswordActivity.class.getName(), s.intent.getComponent().getClassName());
	}

	@Test
	public void singleFactorEnrollsWithoutAPassword() throws Exception {
		// With single factor on, no password is entered, and provisioning ends unlocked straight
		// after the scan.
		Storage.getInstance().setSingleFactorState(app, true);
		ProvisioningActivity wizard = provisionUpToTheScan(null);
		await("the enrolment", () -> wizard.isFinishing());
		assertTrue(app.isUnlocked());
	}

	@Test
	public void aQrCodeTheValidatorRefusesIsScannedAgain() throws Exception {
		ProvisioningActivity wizard = provisionUpToTheScan("bm90IGl0:AUTH");
		// The validator's refusal restarts the scanner before the error screen appears.
		next(wizard, com.dm.zbar.android.scanner.ZBarScannerActivity.class);
		assertError(shown(ErrorScreenActivity.class), Error.ERROR_WEARABLE_PROVISION_NOT_VALID);
	}

	@Test
	public void aReplyWhoseSignatureFailsIsRefused() throws Exception {
		ProvisioningActivity wizard = provisionUpToTheScan(null);
		// the phone's count no longer meets the one the wearable signs its RPRV reply at
		Storage.getInstance().setSkeyIterations(app, Storage.getInstance().getSkeyIterations(app) - 100);
		assertError(shown(ErrorScreenActivity.class), Error.ERROR_WEARABLE_VERIFY_FAILED);
	}

	@Test
	public void aWearableThatDoesNotAnswerTimesOut() throws Exception {
		// The Watch now returns before handling any message. The stored QR_HANDHOLD stage makes
		// the wizard start at the QR step, skipping the licence, so the unanswered OPEN sent by
		// the go button ends in ERROR_WEARABLE_APP_NOT_INSTALLED.
		watch.answering = false;
		PfgStorage.getInstance().setProvisioningStage(app, ProvisioningActivity.Stage.QR_HANDHOLD);
		ProvisioningActivity wizard = wizard();
		final Step<QRHandholdActivity> handhold = next(wizard, QRHandholdActivity.class);
		PhoneTests.awaitWearable();
		handhold.activity.findViewById(R.id.goButton).performClick();
		assertError(shown(ErrorScreenActivity.class), Error.ERROR_WEARABLE_APP_NOT_INSTALLED);
	}
}
