/*
 * Encryption key backed by one RSA key pair, generated when the class loads and shared by all
 * instances. encrypt fills the message's ciphertext using the public key and tags it
 * rsaEncryption. decrypt checks that tag and restores the plaintext with the private key. Each
 * call builds a new Cipher.
 */
package com.solmetro.daf.class3;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DAError;
import com.solmetro.daf.DAMechanism;
import com.solmetro.daf.DAMessage;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.basic.BasicKey;
import com.solmetro.daf.basic.BasicMetaData;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class Class3Key extends BasicKey {

	static PrivateKey privKey;
	static PublicKey pubKey;
	private BasicMetaData meta = new BasicMetaData();
	private static String jce_mech;
	public static DAMechanism mech;

	static {
		// A failure here is rethrown as an Error, so the class fails to initialize instead of
		// leaving the key fields null.
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// A 1024-bit modulus is 128 bytes; with PKCS#1 padding, one encrypt call takes at most
			// 117 plaintext bytes (128 minus 11). Longer input makes doFinal throw, which surfaces
			// as an Error.
			kpg.initialize(1024);
			KeyPair kp = kpg.generateKeyPair();
			privKey = kp.getPrivate();
			pubKey = kp.getPublic();
		} catch (NoSuchAlgorithmException e) {
			throw new Error("unexpected NoSuchAlgorithmException", e);
		}
		jce_mech = "RSA/ECB/PKCS1Padding";
		mech = DAMechanism.Preset.rsaEncryption;
	}

	@Override
	public DAMetaData getInfo() {
		return meta;
	}

	@Override
	public DAMechanism[] getMechanisms() {
		return new DAMechanism[] { mech };
	}

	byte[] encrypt(PublicKey key, byte[] plaintext) {
		try {
			Cipher c = Cipher.getInstance(jce_mech);
			c.init(Cipher.ENCRYPT_MODE, key);
			return c.doFinal(plaintext);
		} catch (Exception e) {
			throw new Error("unexpected Exception", e);
		}
	}

	byte[] decrypt(PrivateKey key, byte[] ciphertext) {
		try {
			Cipher c = Cipher.getInstance(jce_mech);
			c.init(Cipher.DECRYPT_MODE, key);
			return c.doFinal(ciphertext);
		} catch (Exception e) {
			throw new Error("unexpected Exception", e);
		}
	}

	@Override
	public void encrypt(DAMessage msg) throws DAError {
		msg.setCiphertext(encrypt(pubKey, msg.getPlaintext()));
		msg.setMechanism(mech);
	}

	@Override
	public void decrypt(DAMessage msg) throws DAError {
		// A mechanism mismatch is rejected before the private key is used, and the plaintext is
		// left unchanged.
		if (!msg.getMechanism().equals(mech))
			throw DAError.MechNotFound;
		msg.setPlaintext(decrypt(privKey, msg.getCiphertext()));
	}

	static public Class3Key build() {
		Class3Key k = new Class3Key();
		k.meta.setFlag(DAAttrib.SMIME_DECRYPT, true);
		k.meta.setString(DAAttrib.SERIAL, "class3-key-serial");
		return k;
	}
}
