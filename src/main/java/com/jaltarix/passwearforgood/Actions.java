/*
 * Resets the wearable pairing. It clears the reset-wanted flag, enables temporary unlock, removes
 * the provisioned node and starts temporary unlock. If the application is already unlocked, it
 * sets the idle lock and starts temporary unlock a second time.
 */
package com.jaltarix.passwearforgood;

import android.content.Context;

import com.jaltarix.passwear.sdk.Storage;

public class Actions {
    public static void resetDevice(Context appContext) {
        Storage.getInstance().setDeviceResetWanted(appContext, false);
        Storage.getInstance().setTemporaryUnlock(appContext, true);

        PfgWearableManager deviceManager = PfgWearableManager.getInstance();
        deviceManager.removeProvisionedNode(appContext);

        AuthApplication.getInstance().startTemporaryUnlock();

        if (AuthApplication.getInstance().isUnlocked()) {
            AuthApplication.getInstance().setIdleLock();
            AuthApplication.getInstance().startTemporaryUnlock();
        }
    }
}
