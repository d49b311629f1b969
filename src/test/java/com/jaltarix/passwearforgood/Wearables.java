package com.jaltarix.passwearforgood;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.jaltarix.passwear.common.Crypto.MessageType;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the wearable transport tests share: a subscriber that keeps what it is told, the Pebble
 * app's state provider, and waiting for what the transports' threads hand to the main looper.
 */
final class Wearables {

	static final class Replies implements WearableMsgSubscriber {
		/**
		 * Concurrent collections, because the transports' threads call the subscriber while the
		 * test thread reads.
		 */
		final List<WearableMessage> received = new CopyOnWriteArrayList<WearableMessage>();
		/**
		 * One entry per type; a second miss of the same type replaces the first error.
		 */
		final Map<MessageType, Error> missed = new ConcurrentHashMap<MessageType, Error>();

		@Override
		public void onMsgReceived(WearableMessage msg) {
			received.add(msg);
		}

		@Override
		public void onMsgNotReceived(MessageType msgType, Error err) {
			missed.put(msgType, err);
		}

		WearableMessage last() {
			// Throws when nothing has been received yet.
			return received.get(received.size() - 1);
		}
	}

	/**
	 * The Pebble app's state provider as PebbleKit reads it: one row whose first column tells
	 * whether a watch is connected.
	 */
	public static class PebbleApp extends ContentProvider {
		static final String AUTHORITY = "com.getpebble.android.provider";
		/**
		 * Static and volatile: tests set it, and every query reads it.
		 */
		static volatile int connected;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{"connected", "app_msg", "data_logging", "major", "minor", "point", "tag"});
			// Only the first column varies; the others are constant.
			cursor.addRow(new Object[]{connected, 1, 1, 4, 0, 1, ""});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; fails after millis. */
	static void await(BooleanSupplier done, long millis) throws InterruptedException {
		// Real time, because the transports' threads run on the clock. The condition is checked
		// after each run of the looper, and the assertion fails once the deadline has passed.
		long end = System.currentTimeMillis() + millis;
		idle();
		while (!done.getAsBoolean()) {
			assertTrue("waited " + millis + " ms", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** Runs the main looper until the time (as System.currentTimeMillis) has come. */
	static void idleUntil(long time) throws InterruptedException {
		// Unlike await, this never fails; it only keeps delivering until the time has come.
		while (System.currentTimeMillis() < time) {
			Thread.sleep(20);
			idle();
		}
	}

	/** An unsigned message of this type, as a transport is handed it. */
	static WearableMessage message(MessageType type) {
		WearableMessage msg = new WearableMessage();
		msg.setGuid(com.jaltarix.passwear.sdk.Wearable.LOCK_GUID);
		msg.setType(type);
		msg.setPayload("OK");
		// Empty signature: the message goes out unsigned.
		msg.setSignature("");
		return msg;
	}

	/** Subscribes for a reply of this type and starts the handler's wait for it. */
	static Replies awaiting(com.jaltarix.passwear.sdk.MessageHandler handler, MessageType type) {
		Replies replies = new Replies();
		handler.subscribe(replies, type);
		// Subscribes before the wait starts, so a reply or timeout has somewhere to go.
		handler.startThread();
		return replies;
	}
}
