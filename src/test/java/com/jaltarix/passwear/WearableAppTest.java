/*
 * End-to-end Robolectric tests of the wearable app, with the test on the phone side of
 * WearableBus. deliver() sends a message, runs the ListenerService start by hand and routes the
 * activity intent into a single MainActivity controller, while reply() takes what the watch sent
 * back from a queue. The phone's key is read by decoding the QR bitmap that the watch shows. The
 * key and the signing count live in fields that send() and assertValid() advance, so a test must
 * provision first and then alternate sends and replies in order.
 */
package com.jaltarix.passwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableBus;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.storage.GlobalStorage;
import com.jaltarix.passwear.storage.Slot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The wearable app as the phone reaches it: each message goes over the wearable bus to
 * ListenerService, which starts MainActivity, whose MessageHandler answers. The test plays the
 * phone, signing with the real Crypto library.
 */
@RunWith(WearTestRunner.class)
@Config(qualifiers = "w240dp-h240dp")
public class WearableAppTest {
	/**
	 * The phone's node id on the bus.
	 */
	private static final String PHONE = "phone";
	/**
	 * The guid carried in every message, and the slot id under which the watch stores the
	 * provisioned slot.
	 */
	private static final String LOCK_GUID = "394fb2e1-deef-44d3-44d3-b81a04f5029c";

	/**
	 * Filled by the phone's listener. Tests that expect silence poll it for 500 ms and require
	 * null.
	 */
	private final BlockingQueue<MessageEvent> toPhone = new LinkedBlockingQueue<MessageEvent>();
	private Application app;
	/**
	 * Built on the first deliver; later deliveries go through newIntent, so every message reaches
	 * the same MainActivity.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The key the watch showed at provisioning, used to sign and to check signatures.
	 */
	private byte[] key;
	/**
	 * The phone's signing count, moved on by every signed send and every checked reply.
	 */
	private int iterations;

	@Before
	public void setUp() throws Exception {
		// every test is a fresh start of the app: the process-wide stores go with the old process
		for (String store : new String[]{"storage", "globalStorage"}) {
			Field field = StorageManager.class.getDeclaredField(store);
			field.setAccessible(true);
			// The fields are static, so set(null, null) clears them, and StorageManager holds no
			// store from an earlier test.
			field.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		WearableBus.reset();
		// The watch is bound to the application, and the phone has no app behind it, so messages
		// sent to the phone reach only the listener below.
		WearableBus.attach(WearableBus.LOCAL_NODE_ID, "watch", app, "passwear_key");
		WearableBus.attach(PHONE, "phone", null);
		WearableBus.listen(PHONE, new MessageApi.MessageListener() {
			@Override
			public void onMessageReceived(MessageEvent messageEvent) {
				toPhone.add(messageEvent);
			}
		});
	}

	@Test
	public void startsFromLauncherShowingItsVersion() throws Exception {
		// The intent comes from the manifest's launcher entry, so the test also checks that this
		// entry exists.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		TextView version = activity.findViewById(R.id.version);
		assertEquals(BuildConfig.VERSION_NAME, version.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_view).getVisibility());
		Screens.save(activity, "target/screens/wearable.png");
	}

	@Test
	public void openAnswersWithTheWearableGuid() throws Exception {
		// OPEN goes out unsigned, with an empty body.
		deliver("PASSWEAR/OPEN", "");
		WearableMessage reply = reply();
		assertEquals(Crypto.MessageType.OPEN, reply.getType());
		// The reply must carry the KEY_UUID held in global storage.
		String guid = StorageManager.getGlobalStorage().load().getProperty(GlobalStorage.Key.KEY_UUID.name());
		assertEquals(guid, reply.getGuid());
	}

	@Test
	public void provisionsASlotAndShowsTheQrOfItsKey() throws Exception {
		provision("QR");
		Slot slot = StorageManager.getStorage().getSlot(LOCK_GUID);
		// The slot name is the part of the PROV payload before the comma.
		assertEquals("PassWear GD", slot.getName());
		assertEquals(Base64.encodeToString(slot.getKey(), Base64.NO_WRAP), Base64.encodeToString(key, Base64.NO_WRAP));
	}

	@Test
	public void authInQrModeShowsTheSkeyAndAnswersSigned() throws Exception {
		provision("QR");
		// AUTH is signed at the count that provision() left.
		MainActivity activity = send(Crypto.MessageType.AUTH, "OK");
		String[] shown = scan(activity).split(":");
		assertEquals("AUTH", shown[1]);
		byte[] skey = Base64.decode(shown[0], Base64.NO_WRAP);
		// The test expects validateSkey to return the phone's current count for the skey shown in
		// the QR.
		assertEquals(iterations, Crypto.SINGLETON.validateSkey(Crypto.Utils.newHashbytes(key), Crypto.Utils.newHashbytes(skey), iterations));
		assertValid(reply(), Crypto.MessageType.AUTH);
	}

	@Test
	public void authInBcModeAnswersOnlyOnConfirm() throws Exception {
		MainActivity activity = provision("BC");
		// In BC mode the watch asks on screen and holds back its reply.
		send(Crypto.MessageType.AUTH, "OK");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.unlock_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.unlockConfirm).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.unlockCancel).getVisibility());
		assertNull(toPhone.poll(500, TimeUnit.MILLISECONDS));

		// Confirming sends the signed reply and returns to the main view.
		activity.findViewById(R.id.unlockConfirm).performClick();
		assertValid(reply(), Crypto.MessageType.AUTH);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_view).getVisibility());
	}

	@Test
	public void storedDataComesBackAndBadSignaturesAreRefused() throws Exception {
		provision("QR");
		String data = Base64.encodeToString(new byte[]{1, 2, 3, 4}, Base64.NO_WRAP);
		send(Crypto.MessageType.SETD, data);
		assertValid(reply(), Crypto.MessageType.SETD);
		send(Crypto.MessageType.GETD, "OK");
		WearableMessage getd = reply();
		assertValid(getd, Crypto.MessageType.GETD);
		// GETD must return exactly the payload that SETD stored.
		assertEquals(data, getd.getPayload());

		// The slot's count is recorded before a request with a bad signature.
		int stored = StorageManager.getStorage().getSlot(LOCK_GUID).getIterations();
		byte[] realKey = key;
		// A random key makes the signature fail on the watch; send() still advances the phone's
		// count, and the real key is restored right after.
		key = Crypto.SINGLETON.generateSecureRandomBytesC(64);
		send(Crypto.MessageType.GETD, "OK");
		key = realKey;
		assertNull(toPhone.poll(500, TimeUnit.MILLISECONDS));
		// A refused message must leave the watch's stored count unchanged.
		assertEquals(stored, StorageManager.getStorage().getSlot(LOCK_GUID).getIterations());
	}

	@Test
	public void doneClosesTheScreen() throws Exception {
		MainActivity activity = provision("BT");
		send(Crypto.MessageType.DONE, "OK");
		// DONE must finish the screen.
		assertTrue(activity.isFinishing());
	}

	/** OPEN, then PROV as the phone sends it; "scans" the key from the QR the wearable shows. */
	private MainActivity provision(String authType) throws Exception {
		deliver("PASSWEAR/OPEN", "");
		reply();
		// The PROV body has the guid, the type, then the name and auth type separated by a comma,
		// with an empty signature field.
		MainActivity activity = deliver("PASSWEAR/PROV", LOCK_GUID + ":PROV:PassWear GD," + authType + ":");
		assertEquals(Crypto.MessageType.PROV, reply().getType());
		String[] shown = scan(activity).split(":");
		assertEquals("PROV", shown[1]);
		key = Base64.decode(shown[0], Base64.NO_WRAP);
		// The phone's count starts one below SKEY_PROV_ITERATIONS, and send() and assertValid()
		// carry it on from there.
		iterations = Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_PROV_ITERATIONS) - 1;
		return activity;
	}

	/** Signs a message at the phone's count, as the phone does. */
	private MainActivity send(Crypto.MessageType type, String payload) {
		// createSignature returns the signature bytes and the count for the next message; the body
		// is guid:type:payload:signature, with the signature in base64.
		Crypto.Result signature = Crypto.SINGLETON.createSignature(UUID.fromString(LOCK_GUID), type,
				new Crypto.Payload(payload), Crypto.Utils.newHashbytes(key), iterations);
		iterations = signature.nextIterations;
		String body = LOCK_GUID + ":" + type + ":" + payload + ":" + Base64.encodeToString(signature.bytes, Base64.NO_WRAP);
		return deliver("PASSWEAR/" + type, body);
	}

	/** Checks the wearable's signature with drift, as the phone does, and follows its count. */
	private void assertValid(WearableMessage reply, Crypto.MessageType type) {
		assertEquals(type, reply.getType());
		// The drift is 5, and any result not above zero fails the assertion.
		int at = Crypto.SINGLETON.validateSignatureWithDrift(Crypto.Utils.newSignature(Base64.decode(reply.getSignature(), Base64.NO_WRAP)),
				UUID.fromString(reply.getGuid()), type, new Crypto.Payload(reply.getPayload()), Crypto.Utils.newHashbytes(key), iterations, 5);
		assertTrue("reply signature", at > 0);
		// This mirrors Utils.isValid: for example, a reply found at 98 leaves the phone's count at
		// 97.
		iterations = at - 1;
	}

	/** Sends from the phone and lets Android start what the message starts. */
	private MainActivity deliver(String path, String body) {
		assertTrue(WearableBus.send(PHONE, WearableBus.LOCAL_NODE_ID, path, body.getBytes()));
		// Running the main looper lets the bus delivery happen and records the service start.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("ListenerService started", service);
		// Robolectric only records a started service, so the test creates and starts it itself.
		Robolectric.buildService(ListenerService.class, service).create().startCommand(0, 1);
		// This is the activity intent that ListenerService started for the message.
		Intent show = shadowOf(app).getNextStartedActivity();
		if (controller == null)
			controller = Robolectric.buildActivity(MainActivity.class, show).setup();
		else
			controller.newIntent(show);
		return controller.get();
	}

	private WearableMessage reply() throws InterruptedException {
		// The test waits up to 5 seconds, and a missing reply fails it.
		MessageEvent event = toPhone.poll(5, TimeUnit.SECONDS);
		assertNotNull("reply from the wearable", event);
		return new WearableMessage(new String(event.getData()));
	}

	private static String scan(MainActivity activity) throws Exception {
		ImageView view = activity.findViewById(R.id.qrImageView);
		// The QR view must hold a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// PURE_BARCODE tells zxing that the image is an upright code on a plain background, so it
		// skips locating the code.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}
}
