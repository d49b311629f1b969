/*
 * Implements the watch side of a slot-based protocol: each handler loads the slot for the message
 * guid, checks the incoming signature or secret against the slot key and iteration counter, saves
 * the updated slot, and replies with the same guid. Validation accepts a match within the drift
 * tolerance and then stores one below the matched iteration. Signing uses the current counter and
 * stores the next one that Crypto returns, so every check and signed reply rewrites the slot. The
 * Delegate is told of provisioning, authentication and completion.
 */
package com.jaltarix.passwear;

import android.util.Base64;
import android.util.Log;

import com.google.common.base.Optional;
import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.storage.GlobalStorage;
import com.jaltarix.passwear.storage.PasswearStore;
import com.jaltarix.passwear.storage.Slot;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Properties;
import java.util.UUID;

public class MessageHandler {

	public interface Delegate {
		public void onProv(WearableMessage msg, Slot slot);
		public void beforeAuth(WearableMessage msg, Slot slot, byte[] authKey);
		public void onDone(WearableMessage msg);
	}
	
	public static final String DEFAULT_KEY_PAYLOAD = "ACK", 
							   DEFAULT_LOCK_PAYLOAD = "OK";
	private static final String tag = "PFG.MessageHandler";

	private Delegate mdelegate;
	private MessageClient mMessageClient;
	private PasswearStore mPasswearStore;
	private GlobalStorage mGlobalStore;
	/**
	 * Tolerance passed to Crypto's drift checks, read from ALLOWED_DRIFT; it is 0 when that key is
	 * unset or malformed.
	 */
	private int mDrift;

	public MessageHandler(MessageClient messageClient, Delegate delegate) {
		this(messageClient, delegate, StorageManager.getStorage(), StorageManager.getGlobalStorage(), Environment.SINGLETON.getInt(Environment.Variable.ALLOWED_DRIFT));
	}

	public MessageHandler(MessageClient messageClient, Delegate delegate, PasswearStore store, GlobalStorage globalStore, int drift) {
		mdelegate = delegate;
		mMessageClient = messageClient;
		mPasswearStore = store;
		mGlobalStore = globalStore;
		mDrift = drift;
	}

	/** Returns 64 secure random bytes. */
	public byte[] generateSecret() {
		return Crypto.SINGLETON.generateSecureRandomBytesJava(64);
	}

	/**
	 * Signing reads and advances the slot for guid, so that slot must already exist; an unsigned
	 * message carries an empty signature. With a null client the message is only built and
	 * returned.
	 */
	public WearableMessage sendMessage(String guid, Crypto.MessageType type, String payload, boolean sign) throws PasswearStore.SlotException, IOException {
		WearableMessage msg = new WearableMessage();
		msg.setGuid(guid);
		msg.setType(type);
		msg.setPayload(payload);
		if (sign)
			signMessage(msg);
        else
            msg.setSignature("");
		if (mMessageClient != null)
			mMessageClient.sendMsg(msg);
		return msg;
	}

	/**
	 * The UUID is created once and stored in global storage, so later opens reply with the same
	 * id.
	 */
	public WearableMessage open() throws IOException, PasswearStore.SlotException {
		Properties global = mGlobalStore.load();
		String key = GlobalStorage.Key.KEY_UUID.name();
		String uuid = global.getProperty(key);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			global.put(key, uuid);
			mGlobalStore.save(global);
		}
		return sendMessage(uuid, Crypto.MessageType.OPEN, DEFAULT_KEY_PAYLOAD, false);
	}

	public WearableMessage prov(WearableMessage msg) throws IOException, PasswearStore.SlotException {
		Slot slot = mPasswearStore.createSlot(msg.getGuid());
		// The payload must be "name,AUTHTYPE"; for example, "Laptop,QR" splits into two parts. Any
		// other part count, or an unknown type, returns null with no reply.
		String payload[] = msg.getPayload().split(",");
		if (payload.length != 2) {
			Log.w(tag, "Prov payload not formatted correctly");
			return null;
		} 
		else {
			slot.setName(payload[0]);
			String strAuthType = payload[1];
			try {
				slot.setAuthType(AuthType.valueOf(strAuthType));
			} 
			catch (Exception e) {
				Log.w(tag, "Invalid auth type " + strAuthType);
				return null;
			}
			slot.setKey(generateSecret());
			// For example, a provisioning constant of 1000 leaves 999 as the stored count.
			slot.setIterations(Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_PROV_ITERATIONS) - 1);
			slot.save();
			if (mdelegate != null)
				mdelegate.onProv(msg, slot);
			String returnPayload = returnProvPayload(slot);
			return sendMessage(msg.getGuid(), Crypto.MessageType.PROV, returnPayload, false);
		}
	}

	/**
	 * Public hook that subclasses can override; here it is always "ACK".
	 */
	public String returnProvPayload(Slot slot) {
		return MessageHandler.DEFAULT_KEY_PAYLOAD;
	}

	public WearableMessage rprv(WearableMessage msg) throws IOException, PasswearStore.SlotException, InvalidKeyException {
		Slot slot = mPasswearStore.getSlot(msg.getGuid());
		
		byte[] encryptedSecret = Base64.decode(msg.getPayload(), Base64.NO_WRAP);
		// 80 bytes is the only encrypted size accepted.
		if (encryptedSecret.length != 80)
			throw new IllegalArgumentException("Incorrect encrypted secret length");
		Crypto.EncryptedHashbytes secret = Crypto.Utils.newEncryptedHashbytes(encryptedSecret);
		
		// Check with drift
		Optional<Crypto.Hashbytes> decrypted = Crypto.SINGLETON.decryptHashbytesWithDrift(
				secret,
				Crypto.Utils.newHashbytes(slot.getKey()), 
				slot.getIterations(), 
				mDrift);
		
		if (!decrypted.isPresent()) {
			throw new InvalidKeyException("Reprov secret could not be decrypted");
		}
		
		// burn(1) runs before the signature check, so it takes place even if that check then
		// throws.
		slot.burn(1);
		
		validateSignature(slot, msg);			
	
		// The decrypted secret replaces the key and the counter resets to the normal constant; the
		// signed reply then reloads the slot and uses the saved new key.
		slot.setIterations(Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_ITERATIONS))
			.setKey(decrypted.get().getData())
			.save();

		return sendMessage(msg.getGuid(), msg.getType(), DEFAULT_KEY_PAYLOAD, true);
	}

	public WearableMessage setd(WearableMessage msg) throws PasswearStore.SlotException, IOException {
		Slot slot = mPasswearStore.getSlot(msg.getGuid());
		validateSignature(slot, msg);
		// Data arrives as Base64 and is stored as raw bytes; getd and confirmAuth re-encode it,
		// giving "" when nothing is stored.
		slot.setData(Base64.decode(msg.getPayload(), Base64.NO_WRAP)).save();
		return sendMessage(msg.getGuid(), msg.getType(), DEFAULT_KEY_PAYLOAD, true);
	}

	public WearableMessage getd(WearableMessage msg) throws PasswearStore.SlotException, IOException {
		Slot slot = mPasswearStore.getSlot(msg.getGuid());
		validateSignature(slot, msg);
		String s = slot.getData() != null ? Base64.encodeToString(slot.getData(), Base64.NO_WRAP) : "";
		return sendMessage(msg.getGuid(), msg.getType(), s, true);
	}

	public void done(WearableMessage msg) throws IOException, PasswearStore.SlotException {
		validateSignature(mPasswearStore.getSlot(msg.getGuid()), msg);
		if (mdelegate != null)
			mdelegate.onDone(msg);
	}

	public WearableMessage auth(WearableMessage msg) throws IOException, PasswearStore.SlotException {
		Slot slot = mPasswearStore.getSlot(msg.getGuid());
		validateSignature(slot, msg);
		byte[] skey = null;
		// A payload of "OK" keeps the stored auth type; any other value is tried as an AuthType
		// name, and an unknown one is only logged.
		if (!msg.getPayload().equals(DEFAULT_LOCK_PAYLOAD)) {
			try {
				slot.setAuthType(AuthType.valueOf(msg.getPayload()));
			} 
			catch (IllegalArgumentException e) {
				Log.w(tag, "Invalid enum type: " + msg.getPayload());
			}
		}
		// Only QR needs a session key, made from the slot key at the count that validation has
		// just lowered; a nextIterations of -1 aborts.
		if (slot.getAuthType() == AuthType.QR) {
			Crypto.Result skeyResult = Crypto.SINGLETON.createSkey(slot.getHashBytesKey(), slot.getIterations());
			if (skeyResult.nextIterations == -1)
				throw new RuntimeException("Could not create skey");
			skey = skeyResult.bytes;
		}
		slot.burn(1);
		if (mdelegate != null)
			mdelegate.beforeAuth(msg, slot, skey);
		// For BC this returns null and the reply comes later from confirmAuth, through the confirm
		// button; other types reply at once.
		return slot.getAuthType() != AuthType.BC ? confirmAuth(slot) : null;
	}

	public WearableMessage confirmAuth(Slot slot) throws IOException, PasswearStore.SlotException {
		String s = slot.getData() != null ? Base64.encodeToString(slot.getData(), Base64.NO_WRAP) : "";
		return sendMessage(slot.getGuid(), Crypto.MessageType.AUTH, s, true);
	}
	
	/**
	 * Returns the iteration at which the signature matched, searched from the stored count within
	 * mDrift; for example, a match at 950 stores 949. A result of -1 means no match and throws.
	 */
	public int validateSignature(Slot slot, WearableMessage msg) throws PasswearStore.SlotException, IOException {
		if (msg.getSignature() == null) 
			throw new IllegalArgumentException("Can not validate a null signature");
		
		int result = Crypto.SINGLETON.validateSignatureWithDrift(
				Crypto.Utils.newSignature(Base64.decode(msg.getSignature(), Base64.NO_WRAP)),
				UUID.fromString(msg.getGuid()), 
				msg.getType(), 
				new Crypto.Payload(msg.getPayload()),
				Crypto.Utils.newHashbytes(slot.getKey()), 
				slot.getIterations(), 
				mDrift);

		if (result == -1) 
			throw new IllegalStateException("Could not validate signature at iteration " + slot.getIterations());
		
		slot.setIterations(result - 1).save();
		
		return result;
	}
	
	public WearableMessage signMessage(WearableMessage msg) throws PasswearStore.SlotException, IOException {
		Slot slot = mPasswearStore.getSlot(msg.getGuid());
		Crypto.Hashbytes secret = Crypto.Utils.newHashbytes(slot.getKey());
		Crypto.Result signatureResult = Crypto.SINGLETON.createSignature(UUID.fromString(msg.getGuid()), msg.getType(), new Crypto.Payload(msg.getPayload()), secret, slot.getIterations());
		String signature = new String(Base64.encode(signatureResult.bytes, Base64.NO_WRAP));
		msg.setSignature(signature);	
		if (signatureResult.nextIterations == -1)
			throw new RuntimeException("Could not sign message");
		// Saving nextIterations moves the slot to a fresh count for each signed reply.
		slot.setIterations(signatureResult.nextIterations).save();
		return msg;
	}
}
