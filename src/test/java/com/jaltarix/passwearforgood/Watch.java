package com.jaltarix.passwearforgood;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableBus;
import com.jaltarix.passwear.Environment;
import com.jaltarix.passwear.MessageClient;
import com.jaltarix.passwear.MessageHandler;
import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.PropertiesStorage;
import com.jaltarix.passwear.common.WearableCapabilities;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.storage.PasswearStore;
import com.jaltarix.passwear.storage.PersistentGlobalStorage;
import com.jaltarix.passwear.storage.PropertiesPasswearStore;
import com.jaltarix.passwear.storage.Slot;

/**
 * The wearable, played by the wearable app's own MessageHandler and slot store on its node of the
 * wearable bus. Messages are dispatched as the wearable's MainActivity dispatches them; what it
 * would show as a QR code is kept for the phone's scanner.
 */
final class Watch implements MessageHandler.Delegate, MessageApi.MessageListener {
	static final String NODE = "watch";

	final PasswearStore store;
	private final MessageClient client;
	private final MessageHandler handler;
	/**
	 * Volatile because tests set and read these while the bus delivers messages.
	 */
	volatile String shownQr;
	volatile boolean answering = true;
	/** A message of this type goes unanswered. */
	volatile Crypto.MessageType refused;
	/** Set when a DONE has closed the wearable's screen. */
	volatile boolean done;
	/**
	 * Set by beforeAuth and handed back by confirm.
	 */
	private volatile Slot pending;

	Watch(Context context) {
		client = new MessageClient(new GoogleApiClient(context, NODE));
		store = new PropertiesPasswearStore(context, new PropertiesStorage("watch_storage"), new ObjectMapper());
		handler = new MessageHandler(client, this, store, new PersistentGlobalStorage(context),
				Environment.SINGLETON.getInt(Environment.Variable.ALLOWED_DRIFT));
		// The passwear_key capability is what lets the phone's Android Wear transport take this
		// node as a key holder.
		WearableBus.attach(NODE, "Watch", null, WearableCapabilities.passwear_key.name());
		WearableBus.listen(NODE, this);
	}

	@Override
	public void onMessageReceived(MessageEvent event) {
		if (!answering)
			return;
		// Replies go back to the node that sent the message.
		client.setNodeId(event.getSourceNodeId());
		try {
			// OPEN comes on its own path with no message body, so it is handled before any
			// parsing.
			if (event.getPath().equals("PASSWEAR/OPEN")) {
				handler.open();
				return;
			}
			WearableMessage msg = new WearableMessage(new String(event.getData()));
			// A refused type is dropped silently, so the phone sees only its own timeout.
			if (msg.getType() == refused)
				return;
			switch (msg.getType()) {
				case PROV: handler.prov(msg); break;
				case RPRV: handler.rprv(msg); break;
				case AUTH: handler.auth(msg); break;
				case SETD: handler.setd(msg); break;
				case GETD: handler.getd(msg); break;
				case DONE: handler.done(msg); break;
				default: break;
			}
		} catch (Exception e) {
			// the wearable refuses the message and does not answer
		}
	}

	/**
	 * Checked exceptions are wrapped so this can be called inside the tests' BooleanSupplier
	 * lambdas.
	 */
	Slot slot() {
		try {
			return store.getSlot(com.jaltarix.passwear.sdk.Wearable.LOCK_GUID);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	boolean awaitingConfirmation() {
		return pending != null;
	}

	/** The user presses the wearable's confirm button. */
	void confirm() throws Exception {
		handler.confirmAuth(pending);
	}

	@Override
	public void onProv(WearableMessage msg, Slot slot) {
		// The shown code is the Base64 key without line breaks, then ":PROV"; key bytes {1, 2, 3}
		// give "AQID:PROV".
		shownQr = Base64.encodeToString(slot.getKey(), Base64.NO_WRAP) + ":" + Crypto.MessageType.PROV;
	}

	@Override
	public void beforeAuth(WearableMessage msg, Slot slot, byte[] authKey) {
		pending = slot;
		// Only QR authentication shows a code; other types only record the pending slot.
		if (slot.getAuthType() == AuthType.QR)
			shownQr = Base64.encodeToString(authKey, Base64.NO_WRAP) + ":" + Crypto.MessageType.AUTH;
	}

	@Override
	public void onDone(WearableMessage msg) {
		done = true;
	}
}
