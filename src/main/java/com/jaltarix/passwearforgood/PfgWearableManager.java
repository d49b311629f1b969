/*
 * Chooses which watch platform the app talks to. init must run before getInstance, which otherwise
 * throws; JaltarixActivity calls init in onStart, and the first activity passed in is kept as the
 * context. getWearable picks the platform on every call. A stored provisioned platform wins;
 * otherwise the first connected of Pebble, Android Wear and Tizen is used, with Android Wear as
 * the default. The chosen wearable is remembered so that saveProvisionedNode can store its
 * platform and node id.
 */
package com.jaltarix.passwearforgood;

import android.app.Activity;
import android.content.Context;

import com.jaltarix.passwear.sdk.AndroidWear;
import com.jaltarix.passwear.sdk.MessageHandler;
import com.jaltarix.passwear.sdk.Platform;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.Tizen;
import com.jaltarix.passwear.sdk.Wearable;
import com.jaltarix.passwear.sdk.WearableManager;

public class PfgWearableManager implements WearableManager {

    private static PfgWearableManager instance;
    private static final Platform DEFAULT_PLATFORM = Platform.ANDROID_WEAR;

    private AndroidWear androidWear;
    private Pebble pebble;
    private Tizen tizen;
    private Context context;

    /**
     * The wearable returned last by getWearable (or getHandler); it stays null until one of them
     * runs, and saveProvisionedNode depends on it.
     */
    private Wearable cached;

    public static void init(Activity context) {
        if (instance == null) {
            instance = new PfgWearableManager(context);
        }
    }

    public static PfgWearableManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PfgWearableManager has not been initialized, call init(Context) first");
        }
        return instance;
    }

    private PfgWearableManager(Activity context) {
        androidWear = new AndroidWear(context);
        pebble = Pebble.getInstance();
        tizen = new Tizen(context);
        this.context = context;
    }

    @Override
    public Wearable getWearable() {
        Platform bestPlatform = getBestPlatform(context);
        if (bestPlatform == Platform.PEBBLE) {
            cached = pebble;
        } else if (bestPlatform == Platform.ANDROID_WEAR) {
            cached = androidWear;
        } else if(bestPlatform == Platform.TIZEN){
            cached = tizen;
        } else {
            // Reached only for a stored platform other than these three, which falls back to
            // Android Wear.
            cached = androidWear;
        }
        return cached;
    }

    @Override
    public MessageHandler getHandler(Context context) {
        // Goes through getWearable, so it also refreshes cached.
        return getWearable().getMessageHandler(context);
    }

    @Override
    public void saveProvisionedNode(Context context) {
        if (cached == null) {
            // Throws unless getWearable or getHandler has been called since the manager was built.
            throw new IllegalStateException("No device to store");
        }
        Storage.SINGLETON.setPlatform(context, cached.getPlatform());
        Storage.SINGLETON.setNodeId(context, cached.getNodeId());
    }

    @Override
    public void removeProvisionedNode(Context context) {
        // Clearing the stored platform makes getBestPlatform probe connections again on the next
        // call.
        Storage.SINGLETON.setPlatform(context, null);
        Storage.SINGLETON.setNodeId(context, null);
    }

    private Platform getBestPlatform(Context context) {
        //see if we already have a device stored
        Platform platform = Storage.SINGLETON.getPlatform(context);
        if (platform == null) {
            // The probe order sets the priority: a connected Pebble wins even when an Android Wear
            // device is also connected.
            if (pebble.isConnected(context)) {
                platform = Platform.PEBBLE;
            } else if (androidWear.isConnected(context)) {
                platform = Platform.ANDROID_WEAR;
            } else if (tizen.isConnected(context)){
                platform = Platform.TIZEN;
            } else {
                platform = DEFAULT_PLATFORM;
            }
        }
        return platform;
    }
}
