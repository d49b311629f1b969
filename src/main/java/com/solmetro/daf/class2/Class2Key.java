/*
 * Symmetric signing key. sign stores an HMAC-SHA256 of the plaintext in the message's ciphertext
 * and tags the message with the mechanism; verify recomputes the HMAC and compares. All instances
 * share the static key, so a signature made in one process run will not verify in another.
 */
package com.solmetro.daf.class2;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DAError;
import com.solmetro.daf.DAMechanism;
import com.solmetro.daf.DAMessage;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.basic.BasicKey;
import com.solmetro.daf.basic.BasicMetaData;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Class2Key extends BasicKey {

	/**
	 * Shared by all instances; HMAC output depends on these bytes, drawn at random when the class
	 * loads.
	 */
	static byte[] key = new byte[32];
	BasicMetaData meta = new BasicMetaData();
	private static String jce_mech = "HmacSHA256";
	public static DAMechanism mech = DAMechanism.Preset.hmacWithSHA256;

	static {
		new SecureRandom().nextBytes(key);
	}

	@Override
	public DAMetaData getInfo() {
		return meta;
	}

	@Override
	public DAMechanism[] getMechanisms() {
		return new DAMechanism[] { mech };
	}

	/**
	 * A new Mac is created on each call, so concurrent calls share no Mac state. Both checked
	 * exceptions become Error because every Java platform must provide HmacSHA256, and any byte
	 * key is accepted for it.
	 */
	byte[] HMACSHA256(byte[] key, byte[] data) {
		try {
			Mac m = Mac.getInstance(jce_mech);
			SecretKeySpec k = new SecretKeySpec(key, jce_mech);
			m.init(k);
			m.update(data);
			return m.doFinal();
		} catch (NoSuchAlgorithmException e) {
			throw new Error("Unexpected NoSuchAlgorithmException", e);
		} catch (InvalidKeyException e) {
			throw new Error("Unexpected InvalidKeyException", e);
		}
	}

	@Override
	public void sign(DAMessage msg) throws DAError {
		msg.setCiphertext(HMACSHA256(key, msg.getPlaintext()));
		msg.setMechanism(mech);
	}

	@Override
	public void verify(DAMessage msg) throws DAError {
		// A message tagged with another mechanism is rejected before any HMAC work is done.
		if (!msg.getMechanism().equals(mech))
			throw DAError.MechNotFound;

		byte[] correct = HMACSHA256(key, msg.getPlaintext());
		// MessageDigest.isEqual does not return early at the first differing byte, and a stored
		// value of the wrong length fails.
		if (!MessageDigest.isEqual(correct, msg.getCiphertext())) {
			throw DAError.VerifyFailed;
		}
	}

	static public Class2Key build() {
		Class2Key k = new Class2Key();
		k.meta.setFlag(DAAttrib.SYMM_SIGN, true);
		k.meta.setString(DAAttrib.SERIAL, "class2-key-serial");
		return k;
	}
}
