package com.jaltarix.passwearforgood;

import android.content.Context;
import android.util.Base64;

import com.google.common.base.Optional;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.Utils;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;
import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DAError;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.basic.BasicKey;
import com.solmetro.daf.basic.BasicMetaData;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A DAF read-write storage key whose data the wearable keeps: setData sends it with SETD,
 * encrypted under a new auth-token secret kept on the phone, and getData fetches it back with
 * GETD. The DAF worker calls the key on its own thread and waits there for the wearable's reply,
 * while the wearable is spoken to on the main thread.
 */
class Key extends BasicKey implements WearableMsgSubscriber {

    /**
     * Set when a getData has brought the data back from the wearable, cleared when one starts.
     */
    static volatile boolean isGetDataComplete = false;

    private final Session session;
    private final BasicMetaData meta = new BasicMetaData();
    /**
     * Filled by onMsgReceived and onMsgNotReceived. An absent entry marks a message the wearable
     * did not get.
     */
    private final LinkedBlockingQueue<Optional<WearableMessage>> replies = new LinkedBlockingQueue<Optional<WearableMessage>>();

    Key(Session session, int id) {
        this.session = session;
        meta.setFlag(DAAttrib.STORAGE, true);
        meta.setFlag(DAAttrib.READ_WRITE, true);
        // For example, id 3 gives the device uid followed by "-3".
        meta.setString(DAAttrib.SERIAL, new String(session.deviceUid) + "-" + id);
    }

    @Override
    public DAMetaData getInfo() {
        return meta;
    }

    @Override
    public void setData(final byte[] data) throws DAError {
        final Context context = session.activity.getApplicationContext();
        exchange(new Runnable() {
            @Override
            public void run() {
                PfgWearableManager.getInstance().getWearable().sendSetDMsg(context, Key.this, Crypto.Utils.newHashbytes(data));
            }
        });
    }

    @Override
    public byte[] getData() throws DAError {
        // Cleared before the exchange, so a getData that fails at any step leaves it false.
        isGetDataComplete = false;
        final Context context = session.activity.getApplicationContext();
        WearableMessage reply = exchange(new Runnable() {
            @Override
            public void run() {
                PfgWearableManager.getInstance().getWearable().sendGetDMsg(context, Key.this);
            }
        });
        byte[] encrypted = Base64.decode(reply.getPayload(), Base64.NO_WRAP);
        byte[] secret = Base64.decode(Storage.getInstance().getAuthTokenSecret(context), Base64.NO_WRAP);
        // Any payload that does not decode to exactly 80 bytes is refused before decryption is
        // tried.
        if (encrypted.length != 80)
            throw DAError.DeviceProtocolError;
        Optional<Crypto.Hashbytes> data = Crypto.SINGLETON.decryptHashbytes(
                Crypto.Utils.newEncryptedHashbytes(encrypted), Crypto.Utils.newHashbytes(secret), 0);
        if (!data.isPresent())
            throw DAError.VerifyFailed;
        isGetDataComplete = true;
        return data.get().getData();
    }

    /**
     * Sends on the main thread and waits for the reply, which must carry a valid signature.
     */
    private WearableMessage exchange(Runnable send) throws DAError {
        // Drops replies left over from an earlier exchange, such as one that came after its
        // timeout, so this call waits for its own reply.
        replies.clear();
        session.activity.runOnUiThread(send);
        Optional<WearableMessage> reply;
        try {
            // Waits twice the message timeout; for example, 5000 ms waits up to 10 s. A timeout
            // gives null.
            reply = replies.poll(2L * Environment.SINGLETON.getMsgTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a disconnection.
            throw new DAError(DAError.Code.DeviceDisconnected, e);
        }
        if (reply == null || !reply.isPresent())
            throw DAError.DeviceDisconnected;
        // A valid reply also advances the stored count in Utils.isValid.
        if (!Utils.isValid(reply.get(), session.activity.getApplicationContext()))
            throw DAError.VerifyFailed;
        return reply.get();
    }

    @Override
    public void onMsgReceived(WearableMessage msg) {
        replies.add(Optional.of(msg));
    }

    /**
     * The activity that runs the DAF process hears of the failure, and the key call fails.
     */
    @Override
    public void onMsgNotReceived(Crypto.MessageType msgType, com.jaltarix.passwear.sdk.Error err) {
        if (session.activity instanceof WearableMsgSubscriber)
            ((WearableMsgSubscriber) session.activity).onMsgNotReceived(msgType, err);
        // The absent entry wakes the waiting exchange at once, instead of letting it run to the
        // timeout.
        replies.add(Optional.<WearableMessage>absent());
    }
}
