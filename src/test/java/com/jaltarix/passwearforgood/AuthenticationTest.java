/*
 * Robolectric tests of the unlocked flows on a device that setUp enrols with the Watch and the
 * password "first". They cover QR and confirmation authentication, the secret rollover at the
 * iteration threshold, and the refusals for a wrong password, a refused key, a silent wearable and
 * an expired licence. They also cover change password and a device reset followed by provisioning
 * again. The helpers chain in order: request builds AuthRequestActivity and presses its unlock
 * screen's lock button, unlocked waits for the wearable's reply, scan feeds the QR, password fills
 * PasswordActivity, and awaitInStep checks that phone and watch agree after DONE. The fields
 * request, unlock and error are set by earlier helpers and read by later ones.
 */
package com.jaltarix.passwearforgood;

import static com.jaltarix.passwearforgood.PhoneTests.assertError;
import static com.jaltarix.passwearforgood.PhoneTests.await;
import static com.jaltarix.passwearforgood.PhoneTests.next;
import static com.jaltarix.passwearforgood.PhoneTests.scan;
import static com.jaltarix.passwearforgood.PhoneTests.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.jaltarix.licenseserver.LicenseServer;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwearforgood.PhoneTests.Step;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Authentication, change password and reset device, from a device enrolled with the wearable
 * (played by the wearable app's own message handler) and the password "first".
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

	private AuthApplication app;
	private Watch watch;
	private AuthRequestActivity request;
	private Step<UnlockScreenActivity> unlock;
	/**
	 * Set by authenticate only when an ErrorScreenActivity started instead of an unlock; it keeps
	 * its last value across calls within a test.
	 */
	private Intent error;

	@Before
	public void setUp() throws Exception {
		app = (AuthApplication) RuntimeEnvironment.getApplication();
		watch = PhoneTests.withWatch(app);
		// A null scan text makes the wizard scan the watch's own QR code; the enrolment then
		// finishes asynchronously, so setUp waits for it.
		PhoneTests.newPassword(PhoneTests.provisionUpToTheScan(app, watch, null), "first");
		awaitInStep("the enrolment");
	}

	/**
	 * Waits until the container is unlocked and the wearable, closed by DONE, has counted the same
	 * as the phone.
	 */
	private void awaitInStep(String what) throws InterruptedException {
		// Equal iteration counts on both sides show that the watch followed every step the phone
		// took, not merely that a DONE arrived.
		await(what, () -> app.isUnlocked() && watch.done && watch.slot().getIterations() == Storage.getInstance().getSkeyIterations(app));
		// Clearing the flag makes the next awaitInStep wait for a fresh DONE instead of passing on
		// this one.
		watch.done = false;
	}

	/** Locks, starts the app, which asks for authentication, and opens the wearable. */
	private void request() throws InterruptedException {
		// Locking first makes the launch route to authentication instead of the lock screen.
		app.setIdleLock();
		request = Robolectric.buildActivity(AuthRequestActivity.class, PhoneTests.launch(app)).setup().get();
		unlock = next(request, UnlockScreenActivity.class);
		// Pressing the lock button opens the wearable; its reply is what finishes the unlock
		// screen.
		unlock.activity.findViewById(R.id.lockBtn).performClick();
	}

	/** The wearable's AUTH reply closes the unlock screen. */
	private void unlocked() throws InterruptedException {
		await("the wearable's AUTH reply", () -> unlock.activity.isFinishing());
		// Hands the unlock screen's result to the request activity, which then starts the scanner.
		unlock.returnResult();
	}

	/**
	 * Authentication passes the password as old and "" as new, while change password passes both,
	 * so one helper serves both screens.
	 */
	private static void password(Activity parent, String old, String password) throws InterruptedException {
		Step<PasswordActivity> step = next(parent, PasswordActivity.class);
		((TextView) step.activity.findViewById(R.id.provAuthPassBox)).setText(old);
		((TextView) step.activity.findViewById(R.id.provSetPassBox)).setText(password);
		((TextView) step.activity.findViewById(R.id.provSetPass2Box)).setText(password);
		step.activity.findViewById(R.id.pwdGoBtn).performClick();
		step.returnResult();
	}

	/** The whole authentication in QR mode; true when it unlocked, else the error is shown. */
	private boolean authenticate(String password) throws Exception {
		request();
		unlocked();
		scan(request, watch.shownQr);
		password(request, password, "");
		// Success short-circuits before polling; otherwise poll consumes started screens up to an
		// ErrorScreenActivity and records it in error.
		await("the authentication", () -> app.isUnlocked() || (error = PhoneTests.poll(ErrorScreenActivity.class)) != null);
		return app.isUnlocked();
	}

	@Test
	public void authenticatesWithTheWearablesQrCodeAndThePassword() throws Exception {
		assertTrue(authenticate("first"));
		awaitInStep("DONE on the wearable");
	}

	@Test
	public void theSecretRollsOverAtTheThreshold() throws Exception {
		// Starting both counters at the threshold makes this authentication the one that rolls the
		// secret over.
		int threshold = Environment.SINGLETON.getSkeyRolloverThreshold();
		Storage.getInstance().setSkeyIterations(app, threshold);
		watch.slot().setIterations(threshold).save();
		String secret = Storage.getInstance().getSkeySecret(app);
		assertTrue(authenticate("first"));
		awaitInStep("DONE on the wearable");
		assertNotEquals(secret, Storage.getInstance().getSkeySecret(app));
		// The phone's new secret is the watch slot's key in Base64 without line breaks, so both
		// sides rolled over together.
		assertEquals(Storage.getInstance().getSkeySecret(app), Base64.encodeToString(watch.slot().getKey(), Base64.NO_WRAP));
	}

	@Test
	public void confirmationModeAnswersOnTheWearablesButtonWithoutAScan() throws Exception {
		// With the stored auth type "BC" the watch waits for its button, and no QR is scanned
		// later in this test.
		Storage.getInstance().setUpdatedAuthType(app, "BC");
		request();
		await("the confirm button", () -> watch.awaitingConfirmation());
		watch.confirm();
		unlocked();
		password(request, "first", "");
		await("the authentication", () -> app.isUnlocked());
	}

	@Test
	public void aWrongPasswordFailsAndTheFlowStartsAgain() throws Exception {
		assertFalse(authenticate("wrong"));
		assertError(error, Error.ERROR_AUTH_PASSWORD_FAILED);
		// After the refusal the request starts a new UnlockScreenActivity, so the flow begins
		// again.
		next(request, UnlockScreenActivity.class);
	}

	@Test
	public void anSkeyTheValidatorRefusesIsNotValid() throws Exception {
		request();
		unlocked();
		// The scanned text ends in ":AUTH", but the validator refuses it, so the error comes
		// before any password step.
		scan(request, "bm90IGl0:AUTH");
		assertError(shown(ErrorScreenActivity.class), Error.ERROR_WEARABLE_AUTH_NOT_VALID);
		assertFalse(app.isUnlocked());
	}

	@Test
	public void aWearableThatDoesNotAnswerTimesOut() throws Exception {
		// With the watch silent, the wait for its reply ends in ERROR_WEARABLE_APP_NOT_INSTALLED.
		watch.answering = false;
		request();
		assertError(shown(ErrorScreenActivity.class), Error.ERROR_WEARABLE_APP_NOT_INSTALLED);
		assertFalse(app.isUnlocked());
	}

	@Test
	public void aTimeoutAfterTheUnlockScreenWasTurnedIsStillShown() throws Exception {
		watch.answering = false;
		app.setIdleLock();
		ActivityController<UnlockScreenActivity> screen = Robolectric.buildActivity(UnlockScreenActivity.class).setup();
		screen.get().findViewById(R.id.lockBtn).performClick();
		// Recreating the screen while the wait runs must not lose the error that the timeout later
		// starts.
		screen.recreate();
		assertError(shown(ErrorScreenActivity.class), Error.ERROR_WEARABLE_APP_NOT_INSTALLED);
	}

	@Test
	public void anExpiredLicenceGoesToTheLicenceHandholdAndIsRefused() throws Exception {
		// The port comes from Environment's LICENSE_PORT; the finally block stops the server even
		// when an assertion fails, so the next test can bind it again.
		LicenseServer server = LicenseServer.start(Integer.parseInt(Environment.SINGLETON.get(Environment.Variable.LICENSE_PORT)));
		try {
			Storage.getInstance().setLicenceStateExpired(app, 410);
			request();
			assertError(shown(ErrorScreenActivity.class), Error.ERROR_LICENSE_EXPIRED);
			Step<LicenceHandholdActivity> handhold = next(unlock.activity, LicenceHandholdActivity.class);
			handhold.activity.findViewById(R.id.goButton).performClick();
			handhold.returnResult();
			// The server started above does not hold this token, so the expected error is
			// ERROR_LICENSE_NOT_FOUND and the app stays locked.
			scan(unlock.activity, "{\"token\":\"t-2\",\"type\":\"user\",\"email\":\"a@example.com\",\"subType\":\"pro\"}");
			assertError(shown(ErrorScreenActivity.class), Error.ERROR_LICENSE_NOT_FOUND);
			assertFalse(app.isUnlocked());
		} finally {
			server.stop();
		}
	}

	private ChangePasswordActivity changePassword(String old, String password) throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.changePass).performClick();
		// The click only starts ChangePasswordActivity; shown fetches that intent so the screen
		// can be built and driven here.
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
				shown(ChangePasswordActivity.class)).setup().get();
		password(change, old, password);
		return change;
	}

	@Test
	public void changesThePassword() throws Exception {
		final ChangePasswordActivity change = changePassword("first", "second");
		await("the change", () -> change.isFinishing());
		// Waits for the DONE that ends the change, so the next authentication starts from counts
		// that agree.
		awaitInStep("DONE on the wearable");
		// The old password must now fail and the new one succeed, in that order; each authenticate
		// locks again first.
		assertFalse(authenticate("first"));
		assertTrue(authenticate("second"));
	}

	@Test
	public void aWrongOldPasswordIsRefused() throws Exception {
		ChangePasswordActivity change = changePassword("wrong", "second");
		assertError(shown(ErrorScreenActivity.class), Error.ERROR_AUTH_OLD_PASSWORD_FAILED);
		// A refused old password offers a new PasswordActivity for another try.
		next(change, PasswordActivity.class);
	}

	/** Provisioning after a reset, through the temporary unlock, up to the enrolment. */
	private ProvisioningActivity provisionAgain() throws Exception {
		// Builds the wizard from the intent that the reset or the confirmation dialog started, so
		// the caller can drive it.
		ProvisioningActivity wizard = Robolectric.buildActivity(ProvisioningActivity.class,
				shown(ProvisioningActivity.class)).setup().get();
		return wizard;
	}

	@Test
	public void resetsTheDeviceAndProvisionsTheWearableAgain() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.resetBtn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ProvisioningActivity wizard = provisionAgain();
		// The reset forgets the provisioned node while the device stays temporarily unlocked until
		// the new enrolment, which the later assertion checks.
		assertNull("the provisioned node forgotten", Storage.getInstance().getNodeId(app));
		assertTrue(Storage.getInstance().isTemporaryUnlock(app));
		PhoneTests.newPassword(wizard, "again");
		awaitInStep("the enrolment");
		assertFalse(Storage.getInstance().isTemporaryUnlock(app));
		assertTrue(authenticate("again"));
	}

	@Test
	public void aResetWantedByTheLicenceServerSwitchesSingleFactor() throws Exception {
		Storage.getInstance().setDeviceResetWanted(app, true);
		assertTrue(authenticate("first"));
		final String warning = app.getString(R.string.single_factor_warning_on);
		// The wait checks both that a dialog exists and that its message is the single-factor
		// warning, as the dialog comes only after the unlock.
		await("the reset dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& warning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only building the wizard is needed here: no password is typed before the wait for the
		// enrolment.
		provisionAgain();
		awaitInStep("the single-factor enrolment");
		assertTrue(Storage.getInstance().getSingleFactorState(app));
	}
}
