package com.jaltarix.passwear;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * Runs a test inside the wearable app: its manifest and the resource APK that aapt built for it.
 */
public class WearTestRunner extends RobolectricTestRunner {

	public WearTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		// These paths are relative to the directory the tests run in. The resource APK must be
		// built before the tests run.
		properties.setProperty("android_merged_manifest", "src/wear/AndroidManifest.xml");
		properties.setProperty("android_merged_assets", "target/wear/assets");
		properties.setProperty("android_resource_apk", "target/wear/resources.ap_");
		// Resources are resolved for this package, so R.id values match the wearable app.
		properties.setProperty("android_custom_package", "com.jaltarix.passwear");
		return properties;
	}
}
