/*
 * Names the wearable platforms; AndroidWear.getPlatform() reports ANDROID_WEAR.
 */
package com.jaltarix.passwear.sdk;

public enum Platform
{
	PEBBLE(),
	ANDROID_WEAR(),
	TIZEN()
}
