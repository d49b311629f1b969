/*
 * Robolectric tests of the Pebble transport, with the test playing the Pebble app and the watch.
 * sent reads the phone's new broadcasts, chunk answers each outgoing chunk with an ack or a nack,
 * and reply delivers the watch's message as four dictionaries. A message travels as four
 * single-entry dictionaries keyed 1 to 4, sent one at a time, each only after the previous one is
 * answered. The second test checks how each message type's wait times out, and what happens when
 * the provider reports no watch.
 */
package com.jaltarix.passwearforgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto.MessageType;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The Pebble transport, the test playing the Pebble app and watch through PebbleKit's broadcasts
 * and the Pebble app's content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PebbleTest {

	private AuthApplication app;
	private Pebble pebble;
	/**
	 * The count of broadcasts already handed out by sent; each call moves it to the log's end, so
	 * the next call sees only newer ones.
	 */
	private int seen;

	@Before
	public void setUp() throws Exception {
		app = (AuthApplication) RuntimeEnvironment.getApplication();
		PhoneTests.newProcess(app);
		Field sender = SendMessage.class.getDeclaredField("instance");
		sender.setAccessible(true);
		// Clears SendMessage's static instance, as newProcess does for the other singletons, so
		// each test starts with a new sender.
		sender.set(null, null);
		Robolectric.buildContentProvider(Wearables.PebbleApp.class).create(Wearables.PebbleApp.AUTHORITY);
		// connected is what the test's provider reports for the watch; the last test sets it to 0
		// to make isConnected false.
		Wearables.PebbleApp.connected = 1;
		pebble = Pebble.getInstance();
	}

	/** What the phone broadcast to the Pebble app since the last call. */
	private List<Intent> sent() {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		List<Intent> news = new ArrayList<Intent>();
		for (Intent intent : all.subList(seen, all.size())) {
			// The test's own broadcasts (RECEIVE, RECEIVE_ACK, RECEIVE_NACK) share this prefix, so
			// only what the phone sent is kept.
			if (!intent.getAction().startsWith(Constants.INTENT_APP_RECEIVE)) {
				news.add(intent);
			}
		}
		seen = all.size();
		return news;
	}

	/** The one chunk sent, with its key; the Pebble app answers it with an ack or a nack. */
	private String chunk(int key, String answer) throws Exception {
		List<Intent> sends = sent();
		// Only one chunk is out at a time: the next one waits for this one's answer.
		assertEquals(1, sends.size());
		Intent send = sends.get(0);
		assertEquals(Constants.INTENT_APP_SEND, send.getAction());
		assertEquals(Pebble.Uuid, send.getSerializableExtra(Constants.APP_UUID));
		PebbleDictionary data = PebbleDictionary.fromJson(send.getStringExtra(Constants.MSG_DATA));
		assertEquals(1, data.size());
		int transactionId = send.getIntExtra(Constants.TRANSACTION_ID, -1);
		// an answer for another transaction leaves the chunk waiting
		app.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE_ACK).putExtra(Constants.TRANSACTION_ID, transactionId + 7));
		Wearables.idle();
		assertTrue(sent().isEmpty());
		// The matching transaction id releases the next chunk, or ends the message after the
		// fourth.
		app.sendBroadcast(new Intent(answer).putExtra(Constants.TRANSACTION_ID, transactionId));
		Wearables.idle();
		return data.getString(key);
	}

	/** The watch sends a message as four dictionaries; the phone acks each. */
	private void reply(String... parts) throws Exception {
		// Transaction ids 41 to 44; each dictionary must get the phone's INTENT_APP_ACK with the
		// same id before the next is sent.
		for (int key = 1; key <= 4; key++) {
			PebbleDictionary data = new PebbleDictionary();
			data.addString(key, parts[key - 1]);
			app.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE).putExtra(Constants.APP_UUID, Pebble.Uuid)
					.putExtra(Constants.TRANSACTION_ID, 40 + key).putExtra(Constants.MSG_DATA, data.toJsonString()));
			Wearables.idle();
			List<Intent> acks = sent();
			assertEquals(1, acks.size());
			assertEquals(Constants.INTENT_APP_ACK, acks.get(0).getAction());
			assertEquals(40 + key, acks.get(0).getIntExtra(Constants.TRANSACTION_ID, -1));
		}
	}

	@Test
	public void opensTheWatchAppAndExchangesMessagesChunkByChunk() throws Exception {
		Wearables.Replies replies = new Wearables.Replies();
		assertTrue(pebble.isConnected(app));
		// Broadcasts INTENT_APP_START for Pebble.Uuid; the watch's OPEN reply below is what
		// reaches replies.
		pebble.startWearableApp(app, replies);
		List<Intent> start = sent();
		assertEquals(1, start.size());
		assertEquals(Constants.INTENT_APP_START, start.get(0).getAction());
		assertEquals(Pebble.Uuid, start.get(0).getSerializableExtra(Constants.APP_UUID));
		reply("watch-guid", "OPEN", "OK", "");
		assertEquals(1, replies.received.size());
		assertEquals("watch-guid", replies.last().getGuid());
		assertEquals(MessageType.OPEN, replies.last().getType());

		assertTrue(pebble.sendProvMsg(app, replies, AuthType.QR));
		assertEquals(Wearable.LOCK_GUID, chunk(1, Constants.INTENT_APP_RECEIVE_ACK));
		// The nack does not hold the message back: the next call still finds the third chunk.
		assertEquals("PROV", chunk(2, Constants.INTENT_APP_RECEIVE_NACK));
		assertEquals("PassWear GD,QR", chunk(3, Constants.INTENT_APP_RECEIVE_ACK));
		assertEquals("", chunk(4, Constants.INTENT_APP_RECEIVE_ACK));
		// After the fourth ack nothing further is sent.
		assertTrue(sent().isEmpty());
		reply("watch-guid", "PROV", "key", "sig");
		assertEquals(MessageType.PROV, replies.last().getType());
		assertEquals("key", replies.last().getPayload());
		assertEquals("sig", replies.last().getSignature());
		assertTrue(replies.missed.isEmpty());
	}

	@Test
	public void reportsEachTimeoutAndAMissingWatch() throws Exception {
		// a reply in time stops the wait
		Wearables.Replies inTime = Wearables.awaiting(new PebbleMessageHandler(app), MessageType.GETD);
		reply("watch-guid", "GETD", "data", "sig");
		assertEquals(1, inTime.received.size());

		// handlers of their own wait side by side with the transport's
		Storage.getInstance().setConfirmAuth(app, true);
		long start = System.currentTimeMillis();
		Wearables.Replies prov = Wearables.awaiting(new PebbleMessageHandler(app), MessageType.PROV);
		Wearables.Replies auth = Wearables.awaiting(new PebbleMessageHandler(app), MessageType.AUTH);
		Wearables.Replies getd = Wearables.awaiting(new PebbleMessageHandler(app), MessageType.GETD);
		Wearables.Replies open = new Wearables.Replies();
		pebble.startWearableApp(app, open);
		// At 7.5 s after start none of the three waits has timed out; within five seconds more,
		// all three have, each with its own error.
		Wearables.idleUntil(start + 7500);
		assertTrue(prov.missed.isEmpty() && auth.missed.isEmpty() && getd.missed.isEmpty());
		Wearables.await(() -> prov.missed.size() + auth.missed.size() + getd.missed.size() == 3, 5000);
		assertEquals(Error.ERROR_WEARABLE_PROV_TIMEOUT, prov.missed.get(MessageType.PROV));
		assertEquals(Error.ERROR_WEARABLE_BT_TIMEOUT, auth.missed.get(MessageType.AUTH));
		assertEquals(Error.ERROR_WEARABLE_MESSAGE_TIMEOUT, getd.missed.get(MessageType.GETD));
		// OPEN restarts the watch app and waits four seconds longer
		assertTrue(open.missed.isEmpty());
		Wearables.await(() -> open.missed.size() == 1, 8000);
		assertEquals(Error.ERROR_WEARABLE_APP_NOT_INSTALLED, open.missed.get(MessageType.OPEN));
		List<Intent> starts = sent();
		// The START broadcast by startWearableApp above, then the STOP and START of the restart.
		assertEquals(3, starts.size());
		assertEquals(Constants.INTENT_APP_STOP, starts.get(1).getAction());
		assertEquals(Constants.INTENT_APP_START, starts.get(2).getAction());
		// The GETD answered earlier is not reported missed later.
		assertTrue(inTime.missed.isEmpty());

		Wearables.PebbleApp.connected = 0;
		assertFalse(pebble.isConnected(app));
		Wearables.Replies missing = new Wearables.Replies();
		pebble.startWearableApp(app, missing);
		// With no watch, the failure is reported at once and nothing is broadcast.
		assertEquals(Error.ERROR_WEARABLE_NOT_CONNECTED, missing.missed.get(MessageType.OPEN));
		assertTrue(sent().isEmpty());
	}
}
