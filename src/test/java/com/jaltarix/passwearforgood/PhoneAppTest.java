/*
 * Robolectric tests of where the launcher intent takes the phone app through LockScreenActivity.
 * It goes to provisioning and the licence handhold when nothing is enrolled, to
 * AuthRequestActivity when enrolled and locked, and stays on the lock screen's buttons when
 * unlocked. Further tests cover the settings screen's change-password button, the error screen's
 * texts, and IccActivity handing its intent to a controller. enroll writes the startup data
 * through the application, and each test starts from PhoneTests.newProcess.
 */
package com.jaltarix.passwearforgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltarix.licenseserver.LicenseServer;
import com.jaltarix.passwear.Screens;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.Storage;
import com.solmetro.gt.icc.controller.IccController;
import com.solmetro.gt.ndkproxy.icc.IccActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone app started as Android starts it: from its launcher, through the GD authorisation.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {

	private AuthApplication app;

	@Before
	public void setUp() throws Exception {
		app = (AuthApplication) RuntimeEnvironment.getApplication();
		PhoneTests.newProcess(app);
	}

	/**
	 * Uses the package's launch intent, as the launcher would, so routing starts where Android
	 * starts it.
	 */
	private LockScreenActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(LockScreenActivity.class, launch).setup().get();
	}

	private void enroll() {
		// The assertion requires the enrolment write to succeed before any routing is checked.
		assertTrue(app.changeSecretAndStartupData(null, new byte[]{1, 2, 3}, new byte[]{4}));
	}

	@Test
	public void startsWithTheLicenceHandholdWhenNothingIsEnrolled() throws Exception {
		// The server listens on Environment's LICENSE_PORT and is stopped in the finally block,
		// even on failure.
		LicenseServer server = LicenseServer.start(Integer.parseInt(Environment.SINGLETON.get(Environment.Variable.LICENSE_PORT)));
		try {
			launch();
			Intent provisioning = shadowOf(app).getNextStartedActivity();
			assertEquals(ProvisioningActivity.class.getName(), provisioning.getComponent().getClassName());
			ProvisioningActivity wizard = Robolectric.buildActivity(ProvisioningActivity.class, provisioning).setup().get();
			// The wizard starts the handhold for a result, so it is read from the wizard's shadow,
			// not the application's.
			Intent handhold = shadowOf(wizard).getNextStartedActivityForResult().intent;
			assertEquals(LicenceHandholdActivity.class.getName(), handhold.getComponent().getClassName());

			LicenceHandholdActivity screen = Robolectric.buildActivity(LicenceHandholdActivity.class, handhold).setup().get();
			ImageView steps = screen.findViewById(R.id.stepsImg);
			// The handhold opens on its first step's picture.
			assertEquals(R.drawable.steps_1_3, shadowOf(steps.getDrawable()).getCreatedFromResId());
			// Saves the rendered screen as a picture under target/screens.
			Screens.save(screen, "target/screens/phone.png");
		} finally {
			server.stop();
		}
	}

	@Test
	public void startsAuthenticationWhenEnrolledAndLocked() {
		enroll();
		app.setIdleLock();
		launch();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AuthRequestActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void showsTheLockScreenWhenUnlocked() {
		enroll();
		// With a stored secret the launch starts no other screen, and both buttons show.
		Storage.getInstance().setSkeySecret(app, "secret");
		LockScreenActivity screen = launch();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lockBtn).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsBtn).getVisibility());

		screen.findViewById(R.id.lockBtn).performClick();
		// The lock button locks the app at once.
		assertTrue(!app.isUnlocked());
		screen.findViewById(R.id.settingsBtn).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsHidesChangePasswordWhileLocked() {
		enroll();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.changePass).getVisibility());
		app.setIdleLock();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A second settings screen, built after setIdleLock, hides the button that the unlocked
		// one showed.
		assertEquals(View.GONE, settings.findViewById(R.id.changePass).getVisibility());
	}

	@Test
	public void errorScreenShowsTheErrorsTexts() {
		LockScreenActivity screen = launch();
		// show starts ErrorScreenActivity; its intent is built into the screen below.
		screen.show(Error.ERROR_WEARABLE_NOT_CONNECTED);
		Intent shown = shadowOf(screen).getNextStartedActivity();
		ErrorScreenActivity error = Robolectric.buildActivity(ErrorScreenActivity.class, shown).setup().get();
		// The first line is the error type's text, a space, then the error code.
		assertEquals(app.getString(Error.ERROR_WEARABLE_NOT_CONNECTED.getErrorType().getResourceId()) + " "
				+ Error.ERROR_WEARABLE_NOT_CONNECTED.getErrorCode(), text(error, R.id.error));
		assertEquals(app.getString(Error.ERROR_WEARABLE_NOT_CONNECTED.getMsgResourceId()), text(error, R.id.msg));
		assertEquals(app.getString(Error.ERROR_WEARABLE_NOT_CONNECTED.getRecoveryResourceId()), text(error, R.id.recovery));
	}

	@Test
	public void iccActivityHandsItsIntentToTheController() {
		final Intent[] handed = new Intent[1];
		// setController2 sets a static hook; it is cleared right after create so no later test
		// sees it.
		IccActivity.setController2(new IccController() {
			@Override
			public void handleIntent(Intent intent, ComponentName caller) {
				handed[0] = intent;
			}
		});
		Intent intent = new Intent(app, IccActivity.class).putExtra("payload", "x");
		IccActivity activity = Robolectric.buildActivity(IccActivity.class, intent).create().get();
		IccActivity.setController2(null);
		assertNotNull(handed[0]);
		assertEquals("x", handed[0].getStringExtra("payload"));
		// The activity finishes itself once the controller has the intent.
		assertTrue(activity.isFinishing());
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
