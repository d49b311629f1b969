/*
 * Exercises the Tizen transport end to end against a peer agent named "gear". bound() builds a
 * Tizen on a real activity and drains the main looper so its SapService binds and finds peers.
 * received() waits for what Tizen sent to the peer, and reply() pushes a message back and drains
 * the looper so subscribers receive it. Messages are colon-separated as guid, type, payload and
 * signature. tearDown detaches every peer because attachment is static.
 */
package com.jaltarix.passwearforgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto.MessageType;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.MessageHandler;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.Tizen;
import com.jaltarix.passwear.sdk.Wearable;
import com.jaltarix.passwear.sdk.sap.SapService;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * The Tizen transport through the app's SapService, the test playing the Gear watch through the
 * Samsung Accessory SDK's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TizenTest {

	private AuthApplication app;
	private final SAPeerAgent gear = new SAPeerAgent("gear");

	@Before
	public void setUp() throws Exception {
		app = (AuthApplication) RuntimeEnvironment.getApplication();
		PhoneTests.newProcess(app);
	}

	@After
	public void tearDown() {
		SAPeerAgent.detachAll();
	}

	/** A Tizen wearable as the app makes it, once its SapService is bound and has looked for peers. */
	private Tizen bound() {
		Tizen tizen = new Tizen(Robolectric.buildActivity(Activity.class).setup().get());
		Wearables.idle();
		return tizen;
	}

	private String received() throws InterruptedException {
		byte[] data = gear.receive(5000);
		// Waits up to 5000 ms; on timeout it returns null, so an assertEquals against it fails
		// rather than blocking.
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	private void reply(String message) {
		gear.send(105, message.getBytes(StandardCharsets.UTF_8));
		// Replies arrive through the main looper, so the subscriber counts are only correct after
		// this idle.
		Wearables.idle();
	}

	@Test
	public void opensTheGearAppAndExchangesMessages() throws Exception {
		gear.attach();
		Tizen tizen = bound();
		assertTrue(tizen.isConnected(app));
		// The first start, with no connection open yet, only requests a connection, which the peer
		// then accepts.
		tizen.startWearableApp(app, new Wearables.Replies());
		Wearables.idle();
		assertTrue(gear.isConnectionRequested());
		gear.acceptConnection();
		Wearables.idle();
		assertTrue(gear.isConnected());

		// opening again finds the connection open (status 1029), which sends OPEN
		Wearables.Replies replies = new Wearables.Replies();
		tizen.startWearableApp(app, replies);
		Wearables.idle();
		assertEquals(Wearable.LOCK_GUID + ":OPEN:OK:", received());
		reply("gear-guid:OPEN:OK:sig");
		assertEquals(1, replies.received.size());
		assertEquals("gear-guid", replies.last().getGuid());

		assertTrue(tizen.sendProvMsg(app, replies, AuthType.QR));
		// PROV carries the app name and the auth type as its payload. An OPEN reply while PROV is
		// awaited leaves the count at 1, and only the PROV reply raises it to 2.
		assertEquals(Wearable.LOCK_GUID + ":PROV:PassWear GD,QR:", received());
		reply("gear-guid:OPEN:OK:sig");
		assertEquals(1, replies.received.size());
		reply("gear-guid:PROV:key:sig");
		assertEquals(2, replies.received.size());
		assertEquals("key", replies.last().getPayload());

		reply("gear-guid:DONE:OK:sig");
		// A DONE from the peer closes the connection, and no wait along the way was reported as
		// missed.
		assertFalse(gear.isConnected());
		assertTrue(replies.missed.isEmpty());
	}

	@Test
	public void reportsAnAbsentGearAndEachTimeout() throws Exception {
		// No peer is attached, so each wait below can only end by being reported missed, each with
		// an error for its own type.
		Tizen tizen = bound();
		assertFalse(tizen.isConnected(app));

		// handlers of their own wait side by side with the transport's
		Storage.getInstance().setConfirmAuth(app, true);
		long start = System.currentTimeMillis();
		Wearables.Replies open = Wearables.awaiting(tizen.getMessageHandler(app), MessageType.OPEN);
		Wearables.Replies prov = Wearables.awaiting(tizen.new TizenMessageHandler(), MessageType.PROV);
		Wearables.Replies auth = Wearables.awaiting(tizen.new TizenMessageHandler(), MessageType.AUTH);
		Wearables.Replies getd = Wearables.awaiting(tizen.new TizenMessageHandler(), MessageType.GETD);
		Wearables.Replies rprv = Wearables.awaiting(tizen.new TizenMessageHandler(), MessageType.RPRV);
		// Up to 7.5 s after start, none of the first four waits has reported anything. The next
		// line then allows a further 5 s, until about 12.5 s, for all four to report.
		Wearables.idleUntil(start + 7500);
		assertTrue(open.missed.isEmpty() && prov.missed.isEmpty() && auth.missed.isEmpty() && getd.missed.isEmpty());
		Wearables.await(() -> open.missed.size() + prov.missed.size() + auth.missed.size() + getd.missed.size() == 4, 5000);
		assertEquals(Error.ERROR_WEARABLE_APP_NOT_INSTALLED, open.missed.get(MessageType.OPEN));
		assertEquals(Error.ERROR_WEARABLE_PROV_TIMEOUT, prov.missed.get(MessageType.PROV));
		assertEquals(Error.ERROR_WEARABLE_BT_TIMEOUT, auth.missed.get(MessageType.AUTH));
		assertEquals(Error.ERROR_WEARABLE_NOT_CONNECTED, getd.missed.get(MessageType.GETD));
		// RPRV waits longer: it must stay silent until 15.5 s and report within about 20.5 s.
		Wearables.idleUntil(start + 15500);
		assertTrue(rprv.missed.isEmpty());
		Wearables.await(() -> rprv.missed.size() == 1, 5000);
		assertEquals(Error.ERROR_WEARABLE_NOT_CONNECTED, rprv.missed.get(MessageType.RPRV));
	}

	@Test
	public void aMessageAfterTheServiceUnboundIsReportedUnsent() throws Exception {
		gear.attach();
		Tizen tizen = bound();
		Field service = Tizen.class.getDeclaredField("mService");
		service.setAccessible(true);
		// Android unbinds the service; the Gear still counts as connected
		((SapService) service.get(tizen)).onUnbind(new Intent());
		assertTrue(tizen.isConnected(app));
		Wearables.Replies getd = new Wearables.Replies();
		assertTrue(tizen.sendWearableMessage(app, getd, Wearables.message(MessageType.GETD)));
		Wearables.await(() -> getd.missed.containsValue(Error.ERROR_WEARABLE_NOT_CONNECTED), 2000);
	}
}
