// Stand-in for the DAF native provider: the protocol behind AuthProtocol's natives (stubs/c/dafprovider.c).
package com.solmetro.daf.auth;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DADevice;
import com.solmetro.daf.DAError;
import com.solmetro.daf.DAKey;
import com.solmetro.daf.DAMechanism;
import com.solmetro.daf.DAMessage;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.DASession;
import com.solmetro.daf.basic.BasicKey;
import com.solmetro.daf.basic.BasicMetaData;
import com.solmetro.daf.basic.BasicSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One run of enroll, authenticate or change passphrase. A random secret is sealed with AES-GCM
 * under a key made from the passphrase (PBKDF2) and what each key of the device session gives:
 * read-only storage data, a pad written to read-write storage, an HMAC of the salt, a share
 * encrypted for the decrypt key. The state holds the user string, salt, nonce, encrypted shares
 * and the sealed secret; everything before the sealed secret is authenticated with it.
 */
final class AuthProvider {

	static final int ENROLL = 0, AUTHENTICATE = 1, CHANGE = 2;
	private static final SecureRandom RANDOM = new SecureRandom();

	final DADevice device;
	final DASession session;
	final byte[] oldState;
	private final int mode;
	private final boolean passphraseNeeded;
	private byte[] user = new byte[0];
	private State old;
	private byte[] secret;
	private byte[] newPassphrase;
	private byte[] newSecret;
	private byte[] newState;

	/** A parsed state. */
	private static final class State {
		boolean passphrase;
		byte[] user, salt, nonce, sealed, header;
		List<byte[]> shares = new ArrayList<byte[]>();
	}

	static AuthProvider open(int mode, DADevice dev, byte[] token, byte[] state, boolean builtIn) throws DAFException {
		if (dev == null) {
			if (!builtIn) {
				throw new DAFException("no device given, and this provider has none built in");
			}
			dev = new BuiltInDevice();
		}
		return new AuthProvider(mode, dev, token, state);
	}

	static byte[] extractUserString(byte[] state) throws DAFException {
		return state == null ? null : parse(state).user;
	}

	private AuthProvider(int mode, DADevice dev, byte[] token, byte[] state) throws DAFException {
		this.mode = mode;
		this.device = dev;
		this.oldState = state;
		try {
			this.session = dev.createSession(token);
		} catch (DAError e) {
			throw new DAFException("the device gives no session: " + e.getMessage());
		}
		DAMetaData info = dev.getInfo();
		this.passphraseNeeded = !(Boolean.TRUE.equals(info.getFlag(DAAttrib.AUTHENTIC_PATH))
				&& Boolean.TRUE.equals(info.getFlag(DAAttrib.PROTECTED_PATH)));
		if (mode != ENROLL) {
			this.old = parse(state);
			this.user = this.old.user;
			if (!this.old.passphrase) {
				unlock(null);
			}
		}
	}

	boolean requiresExistingPassphrase() {
		return this.mode != ENROLL && this.secret == null;
	}

	boolean requiresNewPassphrase() {
		return this.mode != AUTHENTICATE && this.passphraseNeeded && this.newPassphrase == null;
	}

	void inputExistingPassphrase(byte[] passphrase) throws DAFException {
		if (requiresExistingPassphrase()) {
			unlock(passphrase);
		}
	}

	void inputNewPassphrase(byte[] passphrase) {
		if (requiresNewPassphrase() && passphrase != null) {
			this.newPassphrase = passphrase.clone();
		}
	}

	boolean isFinished() {
		return !requiresExistingPassphrase() && !requiresNewPassphrase();
	}

	void setUserString(byte[] user) {
		this.user = user == null ? new byte[0] : user.clone();
	}

	byte[] getUserString() {
		return this.user;
	}

	byte[] getSecret() {
		return this.secret;
	}

	byte[] getNewSecret() throws DAFException {
		seal();
		return this.newSecret;
	}

	byte[] getState() throws DAFException {
		return this.mode == AUTHENTICATE ? this.oldState : seal();
	}

	/** Makes the new secret and its state once the protocol is finished. */
	private byte[] seal() throws DAFException {
		if (this.mode == AUTHENTICATE || !isFinished() || this.newState != null) {
			return this.newState;
		}
		State s = new State();
		s.passphrase = this.passphraseNeeded;
		s.user = this.user;
		s.salt = random(16);
		s.nonce = random(12);
		byte[] key = deriveKey(s, s.passphrase ? this.newPassphrase : null, true);
		s.header = header(s);
		byte[] fresh = random(32);
		try {
			s.sealed = cipher(Cipher.ENCRYPT_MODE, key, s).doFinal(fresh);
		} catch (GeneralSecurityException e) {
			throw new DAFException("cannot seal the secret: " + e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(s.header);
		out.writeBytes(bytes(s.sealed));
		this.newSecret = fresh;
		this.newState = out.toByteArray();
		return this.newState;
	}

	private void unlock(byte[] passphrase) throws DAFException {
		byte[] key = deriveKey(this.old, passphrase, false);
		try {
			this.secret = cipher(Cipher.DECRYPT_MODE, key, this.old).doFinal(this.old.sealed);
		} catch (AEADBadTagException e) {
			throw new DAFException(passphrase != null ? "wrong passphrase, or not this device" : "this device does not open the state");
		} catch (GeneralSecurityException e) {
			throw new DAFException("cannot open the secret: " + e);
		}
	}

	/**
	 * The sealing key, from the passphrase and every key of the session; when fresh, new shares
	 * are made (a pad written to read-write storage, a share encrypted for each decrypt key).
	 */
	private byte[] deriveKey(State s, byte[] passphrase, boolean fresh) throws DAFException {
		try {
			byte[] base = s.salt;
			if (passphrase != null) {
				char[] chars = new String(passphrase, StandardCharsets.ISO_8859_1).toCharArray();
				base = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
						.generateSecret(new PBEKeySpec(chars, s.salt, 20000, 256)).getEncoded();
			}
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(base, "HmacSHA256"));
			int parts = passphrase != null ? 1 : 0;
			int shareIndex = 0;
			int padded = 0;
			for (int i = 0; i < this.session.getKeyCount(); i++) {
				DAKey key = this.session.getKey(i);
				DAMetaData info = key.getInfo();
				byte[] part = null;
				if (flag(info, DAAttrib.SMIME_DECRYPT)) {
					DAMechanism[] mechs = key.getMechanisms();
					DAMessage msg = DAMessage.build(null, null, null, null);
					msg.setMechanism(mechs.length > 0 ? mechs[0] : null);
					if (fresh) {
						part = random(32);
						msg.setPlaintext(part);
						key.encrypt(msg);
						s.shares.add(msg.getCiphertext());
					} else {
						if (shareIndex >= s.shares.size()) {
							throw new DAFException("the state has no share for decrypt key " + i);
						}
						msg.setCiphertext(s.shares.get(shareIndex++));
						key.decrypt(msg);
						part = msg.getPlaintext();
					}
				} else if (flag(info, DAAttrib.SYMM_SIGN)) {
					DAMessage msg = DAMessage.build(s.salt, null, null, null);
					key.sign(msg);
					part = msg.getCiphertext();
				} else if (flag(info, DAAttrib.STORAGE) && flag(info, DAAttrib.READ_WRITE)) {
					// the pad lives in the first read-write storage; 64 bytes fill a wearable's slot
					if (padded++ == 0) {
						if (fresh) {
							part = random(64);
							key.setData(part);
						} else {
							part = key.getData();
						}
					}
				} else if (flag(info, DAAttrib.STORAGE)) {
					part = key.getData();
				}
				if (part != null) {
					mac.update(bytes(part));
					parts++;
				}
			}
			if (parts == 0) {
				throw new DAFException("neither a passphrase nor the device protects the secret");
			}
			return mac.doFinal();
		} catch (DAError e) {
			throw new DAFException("device key failed: " + e.getMessage());
		} catch (GeneralSecurityException e) {
			throw new DAFException("cannot derive the key: " + e);
		}
	}

	private static Cipher cipher(int direction, byte[] key, State s) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(direction, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, s.nonce));
		c.updateAAD(s.header);
		return c;
	}

	private static byte[] header(State s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(s.passphrase ? 1 : 0);
		out.writeBytes(bytes(s.user));
		out.writeBytes(bytes(s.salt));
		out.writeBytes(bytes(s.nonce));
		out.write(s.shares.size());
		for (byte[] share : s.shares) {
			out.writeBytes(bytes(share));
		}
		return out.toByteArray();
	}

	private static State parse(byte[] state) throws DAFException {
		if (state == null) {
			throw new DAFException("no state given");
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
			State s = new State();
			if (in.readByte() != 1) {
				throw new IOException("unknown version");
			}
			s.passphrase = in.readBoolean();
			s.user = read(in);
			s.salt = read(in);
			s.nonce = read(in);
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				s.shares.add(read(in));
			}
			s.header = Arrays.copyOf(state, state.length - in.available());
			s.sealed = read(in);
			if (in.available() != 0) {
				throw new IOException("trailing bytes");
			}
			return s;
		} catch (IOException | RuntimeException e) {
			throw new DAFException("malformed state: " + e);
		}
	}

	/** A length-prefixed field. */
	private static byte[] bytes(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(b.length >>> 24);
		out.write(b.length >>> 16);
		out.write(b.length >>> 8);
		out.write(b.length);
		out.writeBytes(b);
		return out.toByteArray();
	}

	private static byte[] read(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	private static boolean flag(DAMetaData info, DAAttrib attr) {
		return Boolean.TRUE.equals(info.getFlag(attr));
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** The device built into libdafnativeprovider: one HMAC key, keyed by the auth token. */
	static final class BuiltInDevice implements DADevice {
		private final BasicMetaData meta = new BasicMetaData();

		@Override
		public DAMetaData getInfo() {
			return this.meta;
		}

		@Override
		public DASession createSession(byte[] authToken) throws DAError {
			BasicSession s = new BasicSession();
			s.addKey(new TokenKey(authToken));
			return s;
		}
	}

	static final class TokenKey extends BasicKey {
		private final BasicMetaData meta = new BasicMetaData();
		private final byte[] key;

		TokenKey(byte[] authToken) throws DAError {
			try {
				this.key = MessageDigest.getInstance("SHA-256").digest(authToken);
			} catch (GeneralSecurityException e) {
				throw new DAError(DAError.Code.Invalid, e);
			}
			this.meta.setFlag(DAAttrib.SYMM_SIGN, true);
			this.meta.setString(DAAttrib.SERIAL, "native-key-serial");
		}

		@Override
		public DAMetaData getInfo() {
			return this.meta;
		}

		@Override
		public void sign(DAMessage msg) throws DAError {
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(this.key, "HmacSHA256"));
				msg.setCiphertext(mac.doFinal(msg.getPlaintext()));
				msg.setMechanism(DAMechanism.Preset.hmacWithSHA256);
			} catch (GeneralSecurityException e) {
				throw new DAError(DAError.Code.Invalid, e);
			}
		}
	}
}
