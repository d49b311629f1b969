/*
 * Wearable implementation for Pebble watches. It is a lazily created singleton that hands delivery
 * and reply timeouts to PebbleMessageHandler. Starting the watch app subscribes the caller for the
 * OPEN reply, then either launches the app and its timeout thread or reports not-connected at
 * once. Sending queues the message with SendMessage and, for every type except DONE, subscribes
 * for a reply of the same type and starts the timeout.
 */
package com.jaltarix.passwearforgood;

import static com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_NOT_CONNECTED;

import android.content.Context;

import com.getpebble.android.kit.PebbleKit;
import com.jaltarix.passwear.common.Crypto.MessageType;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.MessageHandler;
import com.jaltarix.passwear.sdk.Platform;
import com.jaltarix.passwear.sdk.Wearable;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

import java.util.UUID;

public class Pebble extends Wearable {

    /**
     * Identifies the watch app: it is passed to PebbleKit when starting the app and to the data
     * receiver that filters incoming data.
     */
    public static final UUID Uuid =  UUID.fromString("ca284acc-244e-4282-901e-dde60baf8b32");

    private static Pebble instance = null;

    public Pebble() {
        super();
    }

    public static Pebble getInstance() {
        if (instance == null) {
            instance = new Pebble();
        }
        return instance;
    }

    @Override
    public void startWearableApp(Context context, WearableMsgSubscriber wearableMsgSubscriber) {
        // subscribe builds the timeout thread that startThread runs, so it must come first; it
        // also runs on the not-connected path.
        PebbleMessageHandler.getInstance(context).subscribe(wearableMsgSubscriber, MessageType.OPEN);
        if (isConnected(context)) {
            PebbleKit.startAppOnPebble(context, Uuid);
            PebbleMessageHandler.getInstance(context).startThread();
        } else {
            wearableMsgSubscriber.onMsgNotReceived(MessageType.OPEN, ERROR_WEARABLE_NOT_CONNECTED);
        }
    }

    @Override
    public boolean sendWearableMessage(Context context, WearableMsgSubscriber wearableMsgSubscriber, WearableMessage wearableMessage) {
        SendMessage.getInstance(wearableMsgSubscriber).addMsgToQueue(wearableMsgSubscriber, wearableMessage);
        // DONE expects no reply, so it gets no subscription or timer and the method returns false.
        // Types are compared by their string form.
        if (!wearableMessage.getTypeString().equals(MessageType.DONE.toString())) {
            PebbleMessageHandler.getInstance(context).subscribe(wearableMsgSubscriber, wearableMessage.getType());
            PebbleMessageHandler.getInstance(context).startThread();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isConnected(Context context) {
        return PebbleKit.isWatchConnected(context);
    }

    @Override
    public Platform getPlatform() {
        return Platform.PEBBLE;
    }

    @Override
    public MessageHandler getMessageHandler(Context context) {
        return PebbleMessageHandler.getInstance(context);
    }
}
