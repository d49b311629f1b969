/*
 * Loads two classpath property files once, when the single enum constant is built, and serves
 * lookups by Variable name. The generated file is loaded second, so its keys override matching
 * ones from the settings file. getInt falls back to 0 when a value is missing or malformed, but
 * getWearTimeout parses directly.
 */
package com.jaltarix.passwear;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public enum Environment {
	SINGLETON;
	
	public static enum Variable {
		WEAR_TIMEOUT, ALLOWED_DRIFT
	}
	
	private static final String tag = "PFG.Environment";
	private final Properties properties;
	
	Environment() {
		properties = new Properties();
		try (InputStream settings = getClass().getResourceAsStream("/assets/passwearable.properties");
				InputStream generated = getClass().getResourceAsStream("/assets/_generated_.properties")) {
			properties.load(settings);
			properties.load(generated);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String get(Variable key) {
		return properties.getProperty(key.name());
	}
	
	public String get(Variable key, String defaultValue) {
		return properties.getProperty(key.name(), defaultValue);
	}
	
	public boolean getBoolean(Variable key) {
		if (properties.containsKey(key.name()))
			return Boolean.parseBoolean(properties.getProperty(key.name()));
		return false;
	}
	
	public int getInt(Variable key) {
		int result = 0;
		try {
			result = Integer.parseInt(properties.getProperty(key.name()));
		} 
		catch (Exception e) {
			Log.w(tag, "Could not retrieve int property", e);
		} 
		
		return result;
	}
	
	public int getWearTimeout() {
		// The stored value is in seconds: 30 becomes 30000 ms. A missing key makes parseInt throw.
		return Integer.parseInt(get(Variable.WEAR_TIMEOUT)) * 1000;
	}
}
