/*
 * Receives Pebble data for the app's watch UUID, assembles it into WearableMessage objects and
 * hands complete ones to the single current subscriber. A background thread serves as the reply
 * timeout. subscribe replaces any earlier subscriber, interrupting its thread, and builds a new
 * thread without starting it, so startThread must follow. If the thread wakes first, it clears the
 * subscriber and posts onMsgNotReceived to the subscribing thread's handler; a complete reply
 * interrupts the thread instead. A message arrives as four separate dictionaries, keyed 1 to 4:
 * guid, type, payload, signature.
 */
package com.jaltarix.passwearforgood;

import static com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_APP_NOT_INSTALLED;
import static com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_BT_TIMEOUT;
import static com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_MESSAGE_TIMEOUT;
import static com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_PROV_TIMEOUT;

import android.content.Context;
import android.os.Handler;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.jaltarix.passwear.common.Crypto.MessageType;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.MessageHandler;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

public class PebbleMessageHandler implements MessageHandler {

    private static final String tag = "PFG.PblMessageHandler";
    private static PebbleMessageHandler instance = null;
    private WearableMsgSubscriber subscriber = null;
    /**
     * Read once at construction, so a later change in Environment does not affect this instance.
     */
    private final int msgTimeoutMillis;
    public final Context applicationContext;
    private Thread waitForAckThread;
    private WearableMessage wearableMessage;

    protected PebbleMessageHandler(Context context) {
        applicationContext = context;
        msgTimeoutMillis = Environment.SINGLETON.getMsgTimeoutMillis();

        // The receiver is registered in the constructor, so going through getInstance registers it
        // once for the singleton.
        PebbleKit.registerReceivedDataHandler(applicationContext, new PebbleKit.PebbleDataReceiver(Pebble.Uuid) {
            @Override
            public void receiveData(Context context, int transactionId, PebbleDictionary data) {
                // The ack is sent before parsing, so the watch gets it even for a partial message.
                PebbleKit.sendAckToPebble(applicationContext, transactionId);
                onDataReceived(data);
            }
        });
    }


    @Override
    public void subscribe(final WearableMsgSubscriber sub, final MessageType msgType) {
        // Interrupting the previous thread stops its timeout callback from firing for the replaced
        // subscriber.
        unsubscribe();
        subscriber = sub;
        // new Handler() binds to the calling thread's Looper, so subscribe must run on a thread
        // that has one, such as the main thread; otherwise the constructor throws.
        final Handler handler = new Handler();

        waitForAckThread = new Thread() {
            @Override
            public void run() {
                try {

                    // OPEN waits 3000 + 1000 ms around the restart plus the normal timeout. With a
                    // 5000 ms timeout, for example, the failure is reported after about 9 seconds.
                    if (msgType == MessageType.OPEN) {
                        // restart the watch app, then wait for its reply
                        sleep(3000);
                        PebbleKit.closeAppOnPebble(applicationContext, Pebble.Uuid);
                        sleep(1000);
                        PebbleKit.startAppOnPebble(applicationContext, Pebble.Uuid);

                        sleep(msgTimeoutMillis);
                        subscriber = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An OPEN reply that never comes is reported as the watch app not
                                // being installed.
                                sub.onMsgNotReceived(MessageType.OPEN, ERROR_WEARABLE_APP_NOT_INSTALLED);
                            }
                        });
                    } else {
                        sleep(msgTimeoutMillis);
                        subscriber = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Storage storage = Storage.getInstance();
                                boolean confirmAuth = storage.isConfirmAuth(applicationContext);
                                // Error choice: PROV gives the provisioning timeout, AUTH with
                                // confirm-auth enabled gives the Bluetooth timeout, and every
                                // other case gives the generic message timeout.
                                sub.onMsgNotReceived(msgType, (msgType == MessageType.PROV) ? ERROR_WEARABLE_PROV_TIMEOUT : (msgType.equals(MessageType.AUTH) && confirmAuth) ? ERROR_WEARABLE_BT_TIMEOUT : ERROR_WEARABLE_MESSAGE_TIMEOUT);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
    }

    @Override
    public void startThread() {
        // A Thread can be started only once, so each startThread needs a fresh subscribe first.
        waitForAckThread.start();
    }

    @Override
    public void interruptThread() {
        // The isAlive check skips threads that were never started or have already finished.
        if (waitForAckThread != null && waitForAckThread.isAlive()) {
            waitForAckThread.interrupt();
        }
    }

    private void unsubscribe() {
        interruptThread();
        subscriber = null;
    }

    @Override
    public void endSubscription() {
        // Unlike unsubscribe, this leaves the timeout thread running. The thread holds its own
        // reference to the subscriber, so it still reports a timeout unless it is interrupted.
        subscriber = null;
    }

    public static PebbleMessageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PebbleMessageHandler(context);
        }
        return instance;
    }

    private void onDataReceived(PebbleDictionary data) {

        // Each dictionary is handled for one key, checked in order 1 to 4. Key 1 starts a new
        // message and drops any partial one; keys 2 to 4 fill in the current one.
        if (data.contains(1)) {
            String guid = data.getString(1);
            wearableMessage = new WearableMessage();
            wearableMessage.setGuid(guid);
        } else if (data.contains(2)) {
            wearableMessage.setTypeString(data.getString(2));
        } else if (data.contains(3)) {
            wearableMessage.setPayload(data.getString(3));
        } else if (data.contains(4)) {
            wearableMessage.setSignature(data.getString(4));
            // Only the signature part can complete delivery, and only to a live subscriber, which
            // also stops the timeout.
            // The subscriber is read once, as the timeout thread may clear it meanwhile.
            WearableMsgSubscriber sub = subscriber;
            if (wearableMessage.isMessageComplete()) {
                if (sub != null) {
                    interruptThread();
                    sub.onMsgReceived(wearableMessage);
                }
            }
        }
    }


}
