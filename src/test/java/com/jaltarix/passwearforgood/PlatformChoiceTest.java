/*
 * Checks which Wearable transport PfgWearableManager hands out as watches connect and disconnect,
 * and how a saved platform overrides that choice. Each test starts a fresh process with the Pebble
 * state provider registered and reporting no watch. It then builds the manager through manager()
 * and changes attached peers, SA support and PebbleApp.connected between calls to getWearable().
 * That state is static, so setUp and tearDown reset it for the next test.
 */
package com.jaltarix.passwearforgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.google.android.gms.wearable.WearableBus;
import com.jaltarix.passwear.common.WearableCapabilities;
import com.jaltarix.passwear.sdk.AndroidWear;
import com.jaltarix.passwear.sdk.Platform;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.Wearable;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PfgWearableManager's choice among the Pebble, Android Wear and Tizen transports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformChoiceTest {

	private AuthApplication app;

	@Before
	public void setUp() throws Exception {
		app = (AuthApplication) RuntimeEnvironment.getApplication();
		PhoneTests.newProcess(app);
		Robolectric.buildContentProvider(Wearables.PebbleApp.class).create(Wearables.PebbleApp.AUTHORITY);
		// The provider reads this static on every query, so a value left over from an earlier test
		// would change which platform is chosen.
		Wearables.PebbleApp.connected = 0;
	}

	@After
	public void tearDown() {
		SAPeerAgent.detachAll();
		SA.setSupported(true);
	}

	private PfgWearableManager manager() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PfgWearableManager.init(activity);
		// Runs the work that init posted to the main looper, so the first getWearable call sees
		// the peers that are already attached.
		Wearables.idle();
		return PfgWearableManager.getInstance();
	}

	@Test
	public void takesTheStoredPlatformElseTheFirstConnected() throws Exception {
		new SAPeerAgent("gear").attach();
		PfgWearableManager manager = manager();
		assertEquals(Platform.TIZEN, manager.getWearable().getPlatform());
		WearableBus.attach("watch", "Watch", null, WearableCapabilities.passwear_key.toString());
		// The Android Wear node is picked up asynchronously, so this polls for up to 2000 ms until
		// the manager returns AndroidWear with its key available, even though the Tizen peer is
		// still attached.
		Wearables.await(() -> manager.getWearable() instanceof AndroidWear && ((AndroidWear) manager.getWearable()).isKeyAvailable(), 2000);
		Wearables.PebbleApp.connected = 1;
		// With all three connected, the Pebble transport is returned.
		assertEquals(Platform.PEBBLE, manager.getWearable().getPlatform());

		// the transport in use is stored with its node, and wins until removed
		Wearables.PebbleApp.connected = 0;
		Wearable wear = manager.getWearable();
		wear.startWearableApp(app, new Wearables.Replies());
		wear.getMessageHandler(app).interruptThread();
		// The current transport is Android Wear because Pebble was just set to disconnected, so
		// that platform is saved with the bus node "watch".
		manager.saveProvisionedNode(app);
		assertEquals(Platform.ANDROID_WEAR, Storage.getInstance().getPlatform(app));
		assertEquals("watch", Storage.getInstance().getNodeId(app));
		Wearables.PebbleApp.connected = 1;
		assertEquals(Platform.ANDROID_WEAR, manager.getWearable().getPlatform());
		manager.removeProvisionedNode(app);
		assertNull(Storage.getInstance().getPlatform(app));
		assertNull(Storage.getInstance().getNodeId(app));
		assertEquals(Platform.PEBBLE, manager.getWearable().getPlatform());
	}

	@Test
	public void fallsBackToAndroidWearWhenNothingIsConnected() {
		// a Gear is there, but without the accessory framework Tizen stays unconnected
		new SAPeerAgent("gear").attach();
		SA.setSupported(false);
		// Tizen is unsupported, Pebble reports 0 and no Android Wear node is attached, yet
		// getWearable still returns a transport, and it is Android Wear.
		assertEquals(Platform.ANDROID_WEAR, manager().getWearable().getPlatform());
	}
}
