/*
 * Robolectric tests of the AndroidWear transport over WearableBus. With no wearable attached, a
 * GETD is reported to its own Replies as ERROR_WEARABLE_NOT_CONNECTED, while a DONE is reported to
 * nobody. A watch node that has the passwear_key capability, and answers with bytes that are no
 * message, leaves GETD to end in ERROR_WEARABLE_MESSAGE_TIMEOUT.
 */
package com.jaltarix.passwearforgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.wearable.WearableBus;
import com.jaltarix.passwear.common.Crypto.MessageType;
import com.jaltarix.passwear.common.WearableCapabilities;
import com.jaltarix.passwear.sdk.AndroidWear;
import com.jaltarix.passwear.sdk.Error;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The Android Wear transport on the wearable bus, the test playing the wearable's node.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidWearTest {

	private AuthApplication app;

	@Before
	public void setUp() throws Exception {
		app = (AuthApplication) RuntimeEnvironment.getApplication();
		// Resets the static singletons and WearableBus, so no node attached by an earlier test is
		// still seen.
		PhoneTests.newProcess(app);
	}

	private AndroidWear wear() {
		// Each call builds a new, fully set-up Activity, so every transport gets its own context.
		return new AndroidWear(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void withNoWearableEachSenderHearsOnlyOfItsOwnMessage() throws Exception {
		AndroidWear wear = wear();
		Wearables.Replies getd = new Wearables.Replies();
		// The true return comes before any failure: the missing wearable is reported later,
		// asynchronously, in getd.missed.
		assertTrue(wear.sendWearableMessage(app, getd, Wearables.message(MessageType.GETD)));
		Wearables.await(() -> !getd.missed.isEmpty(), 2000);

		// a DONE awaits no reply: nobody is told of it
		Wearables.Replies done = new Wearables.Replies();
		assertFalse(wear.sendWearableMessage(app, done, Wearables.message(MessageType.DONE)));
		// Runs the looper for 300 ms, so a late report about the DONE would have arrived before
		// the maps are checked.
		Wearables.idleUntil(System.currentTimeMillis() + 300);
		// Exactly one entry, so the DONE sent over the same transport did not reach the GETD
		// sender's map either.
		assertEquals(Collections.singletonMap(MessageType.GETD, Error.ERROR_WEARABLE_NOT_CONNECTED), getd.missed);
		assertTrue(done.missed.isEmpty());
	}

	@Test
	public void aReplyThatIsNoMessageLeavesTheWaitToItsTimeout() throws Exception {
		WearableBus.attach(WearableBus.LOCAL_NODE_ID, "Phone", app);
		WearableBus.attach("watch", "Watch", null, WearableCapabilities.passwear_key.name());
		// Every message is echoed back to its source, on its own path, as bytes that are no
		// message, so a reply arrives but must not end the wait.
		WearableBus.listen("watch", event -> WearableBus.send("watch", event.getSourceNodeId(), event.getPath(), "garbage".getBytes()));
		AndroidWear wear = wear();
		Wearables.await(() -> wear.isConnected(app) && wear.isKeyAvailable(), 2000);

		Wearables.Replies getd = new Wearables.Replies();
		wear.sendWearableMessage(app, getd, Wearables.message(MessageType.GETD));
		Wearables.await(() -> !getd.missed.isEmpty(), 8000);
		// The timeout, not a parse error, is what fills missed.
		assertEquals(Error.ERROR_WEARABLE_MESSAGE_TIMEOUT, getd.missed.get(MessageType.GETD));
	}
}
