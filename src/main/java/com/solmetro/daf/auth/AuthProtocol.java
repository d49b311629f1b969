/*
 * Wraps a passphrase-driven authentication flow in which every method runs in native code. Static
 * calls start an authenticate, passphrase-change or enroll run, with or without a DADevice. The
 * returned object is then queried for the passphrases it needs and fed them.
 */
package com.solmetro.daf.auth;

import com.solmetro.daf.DADevice;

public class AuthProtocol {

	public native static AuthProtocol authenticate(DADevice dev, byte[] authToken, byte[] state);

	public native static AuthProtocol authenticate(byte[] authToken, byte[] state);

	public native static AuthProtocol changePassphrase(DADevice dev, byte[] authToken, byte[] state);

	public native static AuthProtocol changePassphrase(byte[] authToken, byte[] state);

	public native static AuthProtocol enroll(DADevice dev, byte[] authToken);

	public native static AuthProtocol enroll(byte[] authToken);
	
	public native static byte[] extractUserString(byte[] state);

	public native void setUserString(byte[] user);

	public native byte[] getUserString();
	
	public native boolean requiresExistingPassphrase();
	
	public native boolean requiresNewPassphrase();
	
	public native void inputExistingPassphrase(byte[] existingpassphrase);
	
	public native void inputNewPassphrase(byte[] newpassphrase);
	
	public native boolean isFinished();
	
	public native byte[] getState();
	
	public native byte[] getSecret();
	
	public native byte[] getNewSecret();
	
	public native void dispose();
	
	/**
	 * No Java method here touches these handles, so only native code reads or writes them, and
	 * their names and types must match what that code looks up.
	 */
	private long protoPtr;
	private long sessPtr;
	private long devicePtr;
	private long statePtr;
}
