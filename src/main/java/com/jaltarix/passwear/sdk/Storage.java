/*
 * Keeps the SDK's persisted settings in one PropertiesStorage named by STORAGE, shared by the
 * whole process through the enum singleton. Each setter writes a string under the name() of a Key
 * constant. Each getter reads that string back and converts it: numbers through Integer.parseInt,
 * flags through Boolean.parseBoolean and the platform through Platform.valueOf. Every call takes a
 * Context and passes it through to PropertiesStorage, so callers need no setup beyond having a
 * Context.
 */
package com.jaltarix.passwear.sdk;

import android.content.Context;

import com.jaltarix.passwear.common.PropertiesStorage;

/**
 * Singleton holding the persisted SDK properties.
 */
public enum Storage {
	/**
	 * The JVM creates SINGLETON once, so the constructor runs once and every caller shares one
	 * PropertiesStorage.
	 */
	SINGLETON;

	/**
	 * Store name handed to PropertiesStorage; under a different name, reads go to a different
	 * store and no longer see values saved under this one.
	 */
	public static final String       STORAGE = "storage";

	private PropertiesStorage propertiesHelper;

	private Storage() {
		propertiesHelper = new PropertiesStorage(STORAGE);
	}

	public static Storage getInstance() {
		return SINGLETON;
	}

	public void setSkeySecret(Context ctx, String secret) {
		propertiesHelper.updateProperty(ctx, Key.SKEY_SECRET.name(), secret);
	}

	public void setSkeyIterations(Context ctx, int iterations) {
		// Stored as decimal text, for example 10000 becomes "10000", which getSkeyIterations
		// parses back.
		propertiesHelper.updateProperty(ctx, Key.ITERATIONS.name(), iterations + "");
	}

	public void setAuthTokenSecret(Context ctx, String authTokenSecret) {
		propertiesHelper.updateProperty(ctx, Key.AUTH_TOKEN_SECRET.name(), authTokenSecret);
	}

	public void setSingleFactorState(Context ctx, boolean isSingleFactor) {
		propertiesHelper.updateProperty(ctx, Key.FACTOR_STATE.name(), Boolean.toString(isSingleFactor));
	}

	public String getSkeySecret(Context ctx) {
		return propertiesHelper.getProperty(ctx, Key.SKEY_SECRET.name());
	}

	public int getSkeyIterations(Context ctx) {
		// "-1" is passed as the fallback value; stored text that is not a number makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(propertiesHelper.getProperty(ctx, Key.ITERATIONS.name(), "-1"));
	}

	public String getAuthTokenSecret(Context ctx) {
		return propertiesHelper.getProperty(ctx, Key.AUTH_TOKEN_SECRET.name());
	}

	public boolean getSingleFactorState(Context ctx) {
		// parseBoolean gives true only for "true", ignoring case, so any other stored text reads
		// as false, the same as the "false" fallback.
		return Boolean.parseBoolean(propertiesHelper.getProperty(ctx, Key.FACTOR_STATE.name(), "false"));
	}

	public boolean hasSingleFactorStateBeenSet(Context ctx) {
		// Tests presence rather than value, so a stored "false" still counts as set;
		// getSingleFactorState alone cannot tell a stored false from an unset key.
		return propertiesHelper.getProperty(ctx, Key.FACTOR_STATE.name()) != null;
	}

	public void setEmail(Context context, String emailId) {
		propertiesHelper.updateProperty(context, Key.EMAIL.name(), emailId);
	}

	public String getEmail(Context context) {
		return propertiesHelper.getProperty(context, Key.EMAIL.name());
	}

	public void setLicense(Context context, String license) {
		propertiesHelper.updateProperty(context, Key.LICENSE.name(), license);
	}

	public String getLicense(Context context) {
		return propertiesHelper.getProperty(context, Key.LICENSE.name());
	}

	public void setLicenceStateExpired(Context ctx, int statusCode) {
		// Writes two keys; setLicenceStateRenewed resets only the flag, so the last status code
		// stays stored after renewal.
		propertiesHelper.updateProperty(ctx, Key.LICENCE_EXP.name(), "true");
		propertiesHelper.updateProperty(ctx, Key.LICENCE_EXP_CODE.name(), statusCode + "");
	}

	public void setLicenceStateRenewed(Context ctx) {
		propertiesHelper.updateProperty(ctx, Key.LICENCE_EXP.name(), "false");
	}

	public boolean isLicenceExpired(Context ctx) {
		// No fallback is given here; parseBoolean(null) is false, so a missing flag reads as not
		// expired.
		return Boolean.parseBoolean(propertiesHelper.getProperty(ctx, Key.LICENCE_EXP.name()));
	}

	public int getLicenceExpirationCode(Context ctx) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, so this
		// relies on setLicenceStateExpired having stored a code.
		return Integer.parseInt(propertiesHelper.getProperty(ctx, Key.LICENCE_EXP_CODE.name()));
	}

	public void setPasswordHandholdStep(Context ctx, int step) {
		propertiesHelper.updateProperty(ctx, Key.PASSWORD_STEP.name(), step + "");
	}

	public int getPasswordHandholdStep(Context ctx) {
		String step = propertiesHelper.getProperty(ctx, Key.PASSWORD_STEP.name());
		// A null stored value yields 3; after setPasswordHandholdStep(ctx, 1) it yields 1.
		return step!=null?Integer.parseInt(step):3;
	}

	public void setTemporaryUnlock(Context ctx, boolean isUnlock) {
		propertiesHelper.updateProperty(ctx, Key.TEMP_UNLOCK.name(), isUnlock + "");
	}

	public boolean isTemporaryUnlock(Context ctx) {
		String unlockStr = propertiesHelper.getProperty(ctx, Key.TEMP_UNLOCK.name());
		// Same result as parseBoolean alone, since parseBoolean(null) is false; a missing value
		// means no temporary unlock.
		return unlockStr != null ? Boolean.parseBoolean(unlockStr) : false;
	}
	
	public void setWearableUUID(Context ctx, String uuid) {
		propertiesHelper.updateProperty(ctx, Key.WEARABLE_UUID.name(), uuid);
	}
	
	public String getWearableUUID(Context ctx) {
		return propertiesHelper.getProperty(ctx, Key.WEARABLE_UUID.name());
	}	
	
	public void setQRHandholdStep(Context ctx, int step) {
		propertiesHelper.updateProperty(ctx, Key.QR_STEP.name(), step + "");
	}

	public int getQRHandholdStep(Context ctx) {
		String step = propertiesHelper.getProperty(ctx, Key.QR_STEP.name());
		// A null stored value yields 2, unlike the password step's 3.
		return step!=null?Integer.parseInt(step):2;
	}

	public void setPlatform(Context ctx, Platform platform) {
		// A null platform is stored as a null value, which getPlatform reads back as null.
		String platformStr = platform!=null?platform.name():null;
		propertiesHelper.updateProperty(ctx, Key.PLATFORM.name(), platformStr);
	}

	public Platform getPlatform(Context ctx) {
		Platform platform = null;
		try {
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// for null; the catch below turns both into a null result.
			platform = Platform.valueOf(propertiesHelper.getProperty(ctx, Key.PLATFORM.name()));
		} catch (Exception e) {
			// unset or unknown platform, return null
		}
		return platform;
	}

	public void setNodeId(Context ctx, String nodeid) {
		propertiesHelper.updateProperty(ctx,Key.NODE_ID.name(), nodeid);
	}

	public String getNodeId(Context ctx) {
		return propertiesHelper.getProperty(ctx, Key.NODE_ID.name());
	}

	public void setDeviceResetWanted(Context ctx, boolean reset) {
		propertiesHelper.updateProperty(ctx, Key.DEVICE_RESET.name(), ""+reset);
	}

	public boolean isDeviceResetWanted(Context ctx) {
		return Boolean.parseBoolean(propertiesHelper.getProperty(ctx, Key.DEVICE_RESET.name(), "false"));
	}

	public void setSingleFactorSwitchInProgress(Context ctx, boolean started) {
		propertiesHelper.updateProperty(ctx, Key.SINGLE_FACTOR_SWITCH.name(), ""+started);
	}

	public boolean isSingleFactorSwitchInProgress(Context ctx) {
		return Boolean.parseBoolean(propertiesHelper.getProperty(ctx, Key.SINGLE_FACTOR_SWITCH.name(), "false"));
	}

	/**
	 * Will return whether or not authentication uses Bluetooth. False if using QR Code.
	 */
	public boolean isBluetoothAuth(Context ctx) {
		return Boolean.parseBoolean(propertiesHelper.getProperty(ctx, Key.BT_AUTH.name(), "false"));
	}

	/**
	 * Will set whether or not authentication uses Bluetooth. False if using QR Code.
	 * False by default.
	 */
	public void setBluetoothAuth(Context context, boolean bluetoothAuth) {
		propertiesHelper.updateProperty(context, Key.BT_AUTH.name(), "" + bluetoothAuth);
	}

	/**
	 * Gets the most recently saved auth type, "QR" if none was saved.
	 */
	public String getUpdatedAuthType(Context ctx) {
		// Independent of BT_AUTH: setBluetoothAuth does not change this value, and this value does
		// not change isBluetoothAuth.
		return propertiesHelper.getProperty(ctx, Key.AUTH_TYPE_TEMP.name(), "QR");
	}

	/**
	 * Saves the auth type separately from the main BT auth flag.
	 */
	public void setUpdatedAuthType(Context context, String authType) {
		propertiesHelper.updateProperty(context, Key.AUTH_TYPE_TEMP.name(), authType);
	}
	
	/**
	 * Will return whether or not Bluetooth confirmation is enabled. False if using QR Code.
	 */
	public boolean isConfirmAuth(Context ctx) {
		return Boolean.parseBoolean(propertiesHelper.getProperty(ctx, Key.CONFIRM_AUTH.name(), "false"));
	}

	/**
	 * Will set whether or not authentication uses confirmation. False if using QR Code.
	 * False by default.
	 */
	public void setConfirmAuth(Context context, boolean authConfirm) {
		propertiesHelper.updateProperty(context, Key.CONFIRM_AUTH.name(), "" + authConfirm);
	}

	public static enum Key {
		/**
		 * Every stored value is keyed by a constant's name(), so renaming a constant orphans the
		 * values saved under its old name.
		 */
		SKEY_SECRET, ITERATIONS, AUTH_TOKEN_SECRET, EMAIL, LICENSE, LICENCE_EXP, LICENCE_EXP_CODE, PASSWORD_STEP, TEMP_UNLOCK, WEARABLE_UUID, QR_STEP, FACTOR_STATE, BT_AUTH, CONFIRM_AUTH, AUTH_TYPE_TEMP, PLATFORM, NODE_ID, DEVICE_RESET, SINGLE_FACTOR_SWITCH;
	}
}
