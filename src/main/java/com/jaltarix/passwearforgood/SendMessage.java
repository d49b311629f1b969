/*
 * Sends each wearable message to the watch as four key/value parts (keys 1 to 4: GUID, type
 * string, payload, signature), one part at a time. Parts wait in a FIFO queue. The head part is
 * sent, but it stays in the queue until an ack or nack with its transaction ID arrives; only then
 * is it removed and the next part sent. The watch-connected and watch-disconnected receivers, the
 * ack handler and the nack handler are all registered once, when the single instance is built.
 */
package com.jaltarix.passwearforgood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This class splits a message into its parts and sends them to the Pebble
 * one by one. Parts are saved in an internal FIFO queue. The next part is
 * sent only after the previous one was acknowledged at transaction level.
 * 
 * 
 */
public class SendMessage {
	/**
	 * Message part
	 * 
	 */
	private class MessageChunk {
		
		private int key;

		private String value;

		private int transactionID;

		public MessageChunk(int key, String value, int transactionID) {
			this.key = key;
			this.value = value;
			this.transactionID = transactionID;
		}

		public int getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public int getTransactionID() {
			return transactionID;
		}

	}

	/**
	 * Built by the first getInstance call; the subscriber passed in on later calls is ignored, so
	 * the handlers keep the first one.
	 */
	private static SendMessage instance = null;
	
	/** The message queue*/
	public Queue<MessageChunk> msgQueue = new LinkedList<MessageChunk>();

	/**
	 * Transaction ID counter shared by all parts, reset to 0 only when the instance is built.
	 */
	private static int messageID;

	public static SendMessage getInstance(WearableMsgSubscriber wms) {
		if (instance == null) {
			instance = new SendMessage(wms);
		}
		return instance;
	}

	protected SendMessage(final WearableMsgSubscriber wms) {
		messageID = 0;
		registerAckHandlers(wms);
		registerConnectionHandlers(wms);
	}

	private int getNextMessageID() {
		return messageID++;
	}

	private void registerConnectionHandlers(final WearableMsgSubscriber wms) {		
		PebbleKit.registerPebbleConnectedReceiver(AuthApplication.getInstance()
				.getApplicationContext(), new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// On reconnect the watch app is started, and after a one-second pause the queue
				// head is sent again; it was never removed, because no ack for it arrived.
				PebbleKit.startAppOnPebble(context, Pebble.Uuid);
				try {
					Thread.sleep(1000);
					send(wms);
				} catch (InterruptedException e) {
				}
			}
		});

		PebbleKit.registerPebbleDisconnectedReceiver(AuthApplication.getInstance()
				.getApplicationContext(), new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// On disconnect the message handler's thread is interrupted; the queue is left as
				// it is.
				PebbleMessageHandler.getInstance(context).interruptThread();
			}

		});
	}

	private void registerAckHandlers(final WearableMsgSubscriber wms) {
		PebbleKit
				.registerReceivedAckHandler(AuthApplication.getInstance().getApplicationContext(),
						new PebbleKit.PebbleAckReceiver(Pebble.Uuid) {

							@Override
							public void receiveAck(Context context, int transactionId) {
								sendNext(wms, transactionId);
							}

						});

		PebbleKit
				.registerReceivedNackHandler(AuthApplication.getInstance().getApplicationContext(),
						new PebbleKit.PebbleNackReceiver(Pebble.Uuid) {

							@Override
							public void receiveNack(Context context, int transactionId) {
								// A nack also advances the queue, so a nacked part is dropped and
								// not resent.
								sendNext(wms, transactionId);
							}

						});
	}

	/**
	 * On an empty queue the four parts get IDs 0, 1, 2 and 3; part 0 goes out at once, and the
	 * other three wait for acks.
	 */
	public void addMsgToQueue(final WearableMsgSubscriber wms, WearableMessage msg) {
		sendOrQueue(wms, new MessageChunk(1, msg.getGuid(), getNextMessageID()));
		sendOrQueue(wms, new MessageChunk(2, msg.getTypeString(), getNextMessageID()));
		sendOrQueue(wms, new MessageChunk(3, msg.getPayload(), getNextMessageID()));
		sendOrQueue(wms, new MessageChunk(4, msg.getSignature(), getNextMessageID()));
	}

	public void sendOrQueue(final WearableMsgSubscriber wms, MessageChunk chunk) {
		msgQueue.add(chunk);
		// A size of 1 means nothing else is waiting for an ack, so the new part can go out now;
		// with a larger size, sending is left to sendNext.
		if (msgQueue.size() == 1) {
			send(wms);
		}
	}

	public void send(WearableMsgSubscriber wms) {
		PebbleDictionary data = new PebbleDictionary();
		if (!msgQueue.isEmpty()) {
			MessageChunk chunk = msgQueue.peek();
			data.addString(chunk.getKey(), chunk.getValue());
			PebbleKit.sendDataToPebbleWithTransactionId(AuthApplication.getInstance()
					.getApplicationContext(), Pebble.Uuid, data, chunk.getTransactionID());

		}
	}

	/**
	 * With the head at ID 1, an ack for ID 2 is ignored, and an ack for ID 1 removes that part and
	 * sends the part with ID 2.
	 */
	public void sendNext(WearableMsgSubscriber wms, int transactionId) {
		MessageChunk head = msgQueue.peek();
		if (head != null && head.getTransactionID() == transactionId) {
			msgQueue.remove();
			send(wms);
		}
	}

}
