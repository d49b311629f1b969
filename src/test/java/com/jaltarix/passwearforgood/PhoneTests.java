package com.jaltarix.passwearforgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.dm.zbar.android.scanner.CameraFrames;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.android.gms.wearable.WearableBus;
import com.jaltarix.passwear.sdk.AndroidWear;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.sap.SapService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the phone tests share: a fresh process for each test, and a screen saved as a picture.
 */
final class PhoneTests {

	/**
	 * Clears what a process keeps across activities, as a new process would start, and lets
	 * Android bind the app's SapService, which Robolectric does not create by itself.
	 */
	static void newProcess(Application app) throws Exception {
		// Robolectric does not create or bind services itself, so binding to SapService returns
		// the binder of this instance.
		SapService sap = Robolectric.buildService(SapService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SapService.class), sap.onBind(new Intent()));
		set(PfgWearableManager.class, "instance", null);
		set(PebbleMessageHandler.class, "instance", null);
		set(Pebble.class, "instance", null);
		set(ProvisioningActivity.class, "password", null);
		set(ProvisioningActivity.class, "wasOpened", false);
		// These statics outlive an activity, so a test left with them set would leak into the next
		// one.
		ProvisioningActivity.singleFactorSwitched = false;
		ProvisioningActivity.needWearableOpenOnly = false;
		ProvisioningActivity.provisioningActive = false;
		// Clears the nodes and listeners the last test attached to the bus.
		WearableBus.reset();
	}

	/** A new process of the phone app, with a camera, and the wearable beside it on the bus. */
	static Watch withWatch(Application app) throws Exception {
		newProcess(app);
		// The QR scan needs the camera feature.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		WearableBus.attach(WearableBus.LOCAL_NODE_ID, "Phone", app);
		return new Watch(app);
	}

	/** The error screen shows the error's message. */
	static void assertError(Intent shown, Error error) {
		assertEquals(RuntimeEnvironment.getApplication().getString(error.getMsgResourceId()),
				shown.getStringExtra(ErrorScreenActivity.MSG_TEXT));
	}

	private static void set(Class<?> holder, String name, Object value) throws Exception {
		Field field = holder.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Starts the app from its launcher; returns what the GD authorisation starts. */
	static Intent launch(Application app) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Cleared first, so the intent returned is the one this launch started.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(LockScreenActivity.class, launch).setup();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The next screen of this type that the app started, passing over others before it; else null. */
	static Intent poll(Class<? extends Activity> type) {
		// Idling the main looper first lets posted work start its activities before the log is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Entries read are consumed, including those passed over, so a later poll will not see
		// them.
		for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (type.getName().equals(s.getComponent().getClassName()))
				return s;
		return null;
	}

	/** Waits for the app to start a screen of this type, passing over others before it. */
	static Intent shown(final Class<? extends Activity> type) throws InterruptedException {
		final Intent[] found = new Intent[1];
		await("started: " + type.getSimpleName(), () -> (found[0] = poll(type)) != null);
		return found[0];
	}

	/**
	 * Provisioning from a stored QR_HANDHOLD stage up to the scan of the wearable's QR code, or of
	 * the given text; returns the wizard.
	 */
	static ProvisioningActivity provisionUpToTheScan(Application app, Watch watch, String scanned) throws Exception {
		// The stored stage makes the wizard resume at the QR handhold.
		PfgStorage.getInstance().setProvisioningStage(app, ProvisioningActivity.Stage.QR_HANDHOLD);
		ProvisioningActivity wizard = Robolectric.buildActivity(ProvisioningActivity.class, launch(app)).setup().get();
		final Step<QRHandholdActivity> handhold = next(wizard, QRHandholdActivity.class);
		// The Go button is pressed only once the phone sees the wearable with its key, so PROV has
		// a node to go to.
		awaitWearable();
		handhold.activity.findViewById(R.id.goButton).performClick();
		await("the wearable's PROV reply", () -> handhold.activity.isFinishing());
		handhold.returnResult();
		// A null text scans the watch's own QR code.
		scan(wizard, scanned != null ? scanned : watch.shownQr);
		return wizard;
	}

	/** Waits for the phone to see the wearable with its app on the bus. */
	static void awaitWearable() throws InterruptedException {
		final AndroidWear wear = (AndroidWear) PfgWearableManager.getInstance().getWearable();
		// isConnected gets no context here; the manager's wearable is the AndroidWear transport.
		await("the wearable on the bus", () -> wear.isConnected(null) && wear.isKeyAvailable());
	}

	/**
	 * The password handhold, then a new password; two that differ are refused before the same one
	 * is typed twice.
	 */
	static void newPassword(Activity wizard, String password) throws InterruptedException {
		Step<PasswordHandholdActivity> hint = next(wizard, PasswordHandholdActivity.class);
		hint.activity.findViewById(R.id.goButton).performClick();
		hint.returnResult();
		Step<PasswordActivity> step = next(wizard, PasswordActivity.class);
		((TextView) step.activity.findViewById(R.id.provSetPassBox)).setText(password);
		((TextView) step.activity.findViewById(R.id.provSetPass2Box)).setText(password + "x");
		step.activity.findViewById(R.id.pwdGoBtn).performClick();
		assertFalse("two passwords that differ", step.activity.isFinishing());
		((TextView) step.activity.findViewById(R.id.provSetPass2Box)).setText(password);
		step.activity.findViewById(R.id.pwdGoBtn).performClick();
		step.returnResult();
	}

	/** Runs the main looper until the condition holds; fails after twenty seconds. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Twenty seconds for any condition.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets other threads run between checks of the condition.
			Thread.sleep(10);
		}
	}

	/**
	 * Waits for the parent to start an activity of this type for a result, and starts it as
	 * Android would. Robolectric keeps one log of the activities that the app started, for a
	 * result or not; the entries of other types before it are passed over.
	 */
	static <T extends Activity> Step<T> next(final Activity parent, final Class<T> type) throws InterruptedException {
		final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
		await("started for a result: " + type.getSimpleName(), () -> {
			// Only entries with a request code of 0 or more count as started for a result; other
			// types before the wanted one are consumed and lost.
			for (ShadowActivity.IntentForResult s; (s = shadowOf(parent).getNextStartedActivityForResult()) != null; )
				if (s.requestCode >= 0 && type.getName().equals(s.intent.getComponent().getClassName()))
					return (found[0] = s) != null;
			return false;
		});
		// Builds the activity from the same intent, so its result can go back through that
		// request.
		return new Step<T>(parent, found[0].intent, Robolectric.buildActivity(type, found[0].intent).setup().get());
	}

	/** An activity started for a result by its parent. */
	static final class Step<T extends Activity> {
		final Activity parent;
		final Intent request;
		final T activity;

		Step(Activity parent, Intent request, T activity) {
			this.parent = parent;
			this.request = request;
			this.activity = activity;
		}

		/** Hands the finished activity's result back to the parent. */
		void returnResult() {
			// A result is only handed back from a screen that has finished.
			assertTrue(activity.isFinishing());
			shadowOf(parent).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
	}

	/** The scanner the parent started sees the text as a QR code in the camera's preview. */
	static void scan(Activity parent, String shown) throws Exception {
		// The camera feature is set again on the parent's package manager before the scanner
		// starts.
		shadowOf(parent.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Step<ZBarScannerActivity> scanner = next(parent, ZBarScannerActivity.class);
		// The text stands in for a camera frame showing it as a QR code.
		CameraFrames.show(scanner.activity, shown);
		scanner.returnResult();
	}
}
