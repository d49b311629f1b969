package com.solmetro.daf.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.solmetro.daf.DADevice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Application of a DAF app: keeps the verifier of the enrolled secret and the startup state (the
 * protocol state) in the app's private storage, knows whether the app is unlocked, and decides
 * what an authorisation request starts.
 */
public abstract class DAFApplication extends Application {

	static {
		// Loaded once when the class loads. A missing library fails with UnsatisfiedLinkError.
		System.loadLibrary("dafprovider");
	}

	private static final String PREFERENCES = "com.solmetro.daf";
	private static final String VERIFIER = "verifier";
	private static final String STATE = "state";

	/**
	 * Set in onCreate. The static process methods use it, so they must not be called before the
	 * application exists.
	 */
	private static DAFApplication instance;

	private boolean unlocked;
	private boolean temporaryUnlock;
	private boolean authInProgress;
	private AuthenticationWarning authenticationWarning;

	/**
	 * @return the activity that enrolls a device
	 */
	protected abstract Class<?> getProvisioningActivityClass();

	/**
	 * @return the activity that authenticates the user for a request with this warning (or null)
	 */
	protected abstract Class<?> getAuthenticationActivityClass(AuthenticationWarning warning);

	public static DAFApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static AuthProcessParams authenticate(DADevice device) {
		AuthProcessParams params = new AuthProcessParams();
		params.setDevice(device);
		// The state is null when nothing has been enrolled.
		params.setState(instance.load(STATE));
		return params;
	}

	public static EnrollProcessParams enroll(DADevice device) {
		EnrollProcessParams params = new EnrollProcessParams();
		params.setDevice(device);
		return params;
	}

	public static ChangePassphraseProcessParams changePassphrase(DADevice device) {
		ChangePassphraseProcessParams params = new ChangePassphraseProcessParams();
		params.setDevice(device);
		params.setState(instance.load(STATE));
		return params;
	}

	/**
	 * The GD runtime's authorisation: provisioning when nothing is enrolled, authentication when
	 * locked, nothing when unlocked (or temporarily unlocked for a new enrollment).
	 */
	public synchronized void authorize(AuthenticationWarning warning) {
		// No stored verifier means nothing is enrolled yet.
		if (load(VERIFIER) == null) {
			launch(getProvisioningActivityClass());
		} else if (!this.unlocked && !this.temporaryUnlock) {
			this.authInProgress = true;
			this.authenticationWarning = warning;
			// The warning is kept so the authentication activity can read it through
			// getAuthenticationWarning.
			launch(getAuthenticationActivityClass(warning));
		}
	}

	/**
	 * @return true, and unlocked, only for the enrolled secret
	 */
	public synchronized boolean deliverSecret(byte[] secret) {
		// A wrong secret leaves the lock state as it was.
		if (!matches(secret)) {
			return false;
		}
		this.unlocked = true;
		this.authInProgress = false;
		this.authenticationWarning = null;
		return true;
	}

	/**
	 * Replaces the enrolled secret and the state. An enrollment (no old secret) is taken when
	 * nothing is enrolled or the app is unlocked, even temporarily; otherwise the old secret must be
	 * the enrolled one.
	 */
	public synchronized boolean changeSecretAndStartupData(byte[] oldSecret, byte[] newSecret, byte[] state) {
		// When an old secret is given it must match, even if the app is unlocked.
		boolean allowed = oldSecret != null ? matches(oldSecret)
				: load(VERIFIER) == null || this.unlocked || this.temporaryUnlock;
		if (!allowed || newSecret == null || state == null) {
			return false;
		}
		// commit writes synchronously and reports success. The lock state changes only after the
		// write has succeeded.
		boolean stored = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(VERIFIER, Base64.encodeToString(digest(newSecret), Base64.NO_WRAP))
				.putString(STATE, Base64.encodeToString(state, Base64.NO_WRAP))
				.commit();
		if (stored) {
			this.unlocked = true;
			// A completed enrollment ends any temporary unlock.
			this.temporaryUnlock = false;
			this.authInProgress = false;
		}
		return stored;
	}

	public synchronized boolean isUnlocked() {
		return this.unlocked;
	}

	/**
	 * Locks, so the next authorisation asks again.
	 */
	public synchronized void setIdleLock() {
		// temporaryUnlock and authInProgress are left as they are.
		this.unlocked = false;
	}

	/**
	 * While locked, and not already temporarily unlocked, starts the provisioning activity so the
	 * device is enrolled again.
	 */
	public synchronized void startTemporaryUnlock() {
		if (!this.unlocked && !this.temporaryUnlock) {
			this.temporaryUnlock = true;
			launch(getProvisioningActivityClass());
		}
	}

	public synchronized boolean isAuthInProgress() {
		return this.authInProgress;
	}

	/**
	 * @return the warning of the pending authentication request, else null
	 */
	public synchronized AuthenticationWarning getAuthenticationWarning() {
		return this.authenticationWarning;
	}

	public synchronized void rejectAuthenticationRequest() {
		this.authInProgress = false;
		this.authenticationWarning = null;
	}

	private void launch(Class<?> activity) {
		// NEW_TASK is required because the activity is started from the Application context rather
		// than from an activity.
		startActivity(new Intent(this, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private boolean matches(byte[] secret) {
		byte[] verifier = load(VERIFIER);
		// MessageDigest.isEqual compares in time independent of where the arrays differ. No
		// enrolled verifier, or a null secret, never matches.
		return verifier != null && secret != null && MessageDigest.isEqual(verifier, digest(secret));
	}

	private byte[] load(String name) {
		String value = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(name, null);
		return value != null ? Base64.decode(value, Base64.NO_WRAP) : null;
	}

	private static byte[] digest(byte[] secret) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(secret);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new Error("Unexpected NoSuchAlgorithmException", e);
		}
	}
}
