/*
 * Gives access to the current Wearable and its MessageHandler, and saves or removes the
 * provisioned node.
 */
package com.jaltarix.passwear.sdk;

import android.content.Context;

public interface WearableManager {

    Wearable getWearable();

    void saveProvisionedNode(Context context);

    void removeProvisionedNode(Context context);

    MessageHandler getHandler(Context context);
}
