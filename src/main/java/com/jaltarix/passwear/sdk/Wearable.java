/*
 * Builds and sends the lock's messages to a paired wearable, leaving the platform, the raw send,
 * app start, connection state and the MessageHandler to subclasses. Every message carries
 * LOCK_GUID and a type. All types except PROV go through composeMessage, which signs them with the
 * stored secret key and its iteration count and then writes the advanced count back to Storage.
 * RPRV and SETD create fresh random secrets and store them only after the send returns true. SETD
 * and GETD subscribe the caller to their reply type before sending, so the key and the count in
 * Storage are shared state that each signed send changes.
 */
package com.jaltarix.passwear.sdk;

import android.content.Context;
import android.util.Base64;

import com.google.common.base.Optional;
import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;

import java.util.UUID;

public abstract class Wearable {

    public static final String LOCK_GUID = "394fb2e1-deef-44d3-44d3-b81a04f5029c";
    public static final String DEFAULT_LOCK_PAYLOAD = "OK";

    public abstract Platform getPlatform();

    public abstract boolean sendWearableMessage(Context ctx, WearableMsgSubscriber subscriber, WearableMessage msg);

    public abstract void startWearableApp(Context ctx, WearableMsgSubscriber subscriber);

    public abstract boolean isConnected(Context ctx);

    public abstract MessageHandler getMessageHandler(Context ctx);

    /**
     * PROV is the one message sent with an empty signature and without reading or changing the
     * stored iteration count; its payload is a fixed prefix plus the auth type name, e.g.
     * "PassWear GD,QR" for a constant named QR.
     */
    public boolean sendProvMsg(Context ctx, WearableMsgSubscriber subscriber, AuthType authType) {
        WearableMessage msg = new WearableMessage();

        msg.setGuid(LOCK_GUID);
        msg.setType(Crypto.MessageType.PROV);
        msg.setPayload("PassWear GD," + authType.name());
        msg.setSignature("");

        return sendWearableMessage(ctx, subscriber, msg);
    }

    /**
     * Decodes the stored Base64 key and copies exactly as many leading bytes as the Hashbytes
     * buffer holds; extra key bytes are dropped, and a shorter key makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public Crypto.Hashbytes getSkeyHash(Context ctx) {
        String secretKey = Storage.getInstance().getSkeySecret(ctx);
        Crypto.Hashbytes result = new Crypto.Hashbytes();

        byte[] hash = result.getData();

        byte[] decodedKey = Base64.decode(secretKey, Base64.NO_WRAP);

        System.arraycopy(decodedKey, 0, hash, 0, hash.length);

        return result;
    }

    public boolean sendDoneMsg(Context ctx, WearableMsgSubscriber sub) {
        WearableMessage msg = composeMessage(ctx, Crypto.MessageType.DONE, DEFAULT_LOCK_PAYLOAD, 0);
        return sendWearableMessage(ctx, sub, msg);
    }

    /**
     * AUTH burns one iteration beyond what the signature consumed, so the stored count ends one
     * lower than the nextIterations that Crypto returned.
     */
    public boolean sendAuthMsg(Context ctx, WearableMsgSubscriber sub, AuthType authType) {
        WearableMessage msg = composeMessage(ctx, Crypto.MessageType.AUTH, authType.name(), 1);
        return sendWearableMessage(ctx, sub, msg);
    }

    /**
     * The current key encrypts a new random secret at the current count. The stored count is then
     * lowered by one before composeMessage signs, so the RPRV signature uses the lowered count:
     * stored 10, 9 written, message signed with 9, then composeMessage stores its nextIterations.
     * If encryption yields nothing, nothing is sent and the result is false.
     */
    public boolean sendRprvMsg(Context ctx, WearableMsgSubscriber sub) {
        Crypto.Hashbytes newSecretHashbytes = Crypto.Utils.newSecureRandomHashbytes();

        byte[] secret = Base64.decode(Storage.getInstance().getSkeySecret(ctx), Base64.NO_WRAP);
        int skeyIterations = Storage.getInstance().getSkeyIterations(ctx);
        Optional<Crypto.EncryptedHashbytes> result = Crypto.SINGLETON.encryptHashbytes(newSecretHashbytes, Crypto.Utils.newHashbytes(secret), skeyIterations);

        if (result.isPresent()) {
            skeyIterations = skeyIterations - 1;
            Storage.getInstance().setSkeyIterations(ctx, skeyIterations);

            Crypto.EncryptedHashbytes encryptedNewSecret = result.get();
            WearableMessage msg = composeMessage(ctx, Crypto.MessageType.RPRV, Base64.encodeToString(encryptedNewSecret.getData(), Base64.NO_WRAP), 0);

            boolean sentSuccessfully = sendWearableMessage(ctx, sub, msg);

            // The new secret and a reset iteration count are stored only when the transport took
            // the message, so the device keeps the secret that the wearable has.
            if (sentSuccessfully) {
                Storage.getInstance().setSkeySecret(ctx, Base64.encodeToString(newSecretHashbytes.getData(), Base64.NO_WRAP));
                Storage.getInstance().setSkeyIterations(ctx, Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_ITERATIONS));
            }

            return sentSuccessfully;
        } else {
            return false;
        }
    }

    /**
     * The caller is subscribed to SETD replies before the message goes out.
     */
    public boolean sendSetDMsg(Context ctx, WearableMsgSubscriber sub, Crypto.Hashbytes data) {
        getMessageHandler(ctx).subscribe(sub, Crypto.MessageType.SETD);

        Crypto.Hashbytes authTokenSecretHashbytes = Crypto.Utils.newSecureRandomHashbytes();

        // The data is encrypted under a fresh random secret with 0 iterations; only the ciphertext
        // is sent, as Base64 without line breaks, while the secret stays on the device.
        Optional<Crypto.EncryptedHashbytes> result = Crypto.SINGLETON.encryptHashbytes(data, authTokenSecretHashbytes, 0);

        if (result.isPresent()) {
            Crypto.EncryptedHashbytes authTokenEnc = result.get();
            String b64Str = Base64.encodeToString(authTokenEnc.getData(), Base64.NO_WRAP);
            WearableMessage msg = composeMessage(ctx, Crypto.MessageType.SETD, b64Str, 0);

            boolean sentSuccessfully = sendWearableMessage(ctx, sub, msg);

            // The random secret is stored only when the transport took the message, so the
            // secret that the wearable's data is encrypted under is kept.
            if (sentSuccessfully)
                Storage.getInstance().setAuthTokenSecret(ctx, Base64.encodeToString(authTokenSecretHashbytes.getData(), Base64.NO_WRAP));

            return sentSuccessfully;
        } else {
            return false;
        }
    }

    /**
     * GETD carries the fixed payload OK, and its answer goes to the subscription made just before.
     */
    public boolean sendGetDMsg(Context ctx, WearableMsgSubscriber sub) {
        getMessageHandler(ctx).subscribe(sub, Crypto.MessageType.GETD);
        WearableMessage msg = composeMessage(ctx, Crypto.MessageType.GETD, DEFAULT_LOCK_PAYLOAD, 0);
        return sendWearableMessage(ctx, sub, msg);
    }

    /**
     * The base class has no node id and returns null; subclasses may override this.
     */
    public String getNodeId() {
        return null;
    }

    /**
     * Signs the message with the stored key and current iteration count, then stores the next
     * count minus additionalIterationsBurned; e.g. nextIterations 10 with 1 burned stores 9.
     */
    private WearableMessage composeMessage(Context ctx, Crypto.MessageType msgType, String payloadStr, int additionalIterationsBurned) {
        WearableMessage msg = new WearableMessage();
        msg.setGuid(LOCK_GUID);
        msg.setType(msgType);
        msg.setPayload(payloadStr);

        Crypto.Hashbytes secretKey = getSkeyHash(ctx);

        int skeyIterations = Storage.getInstance().getSkeyIterations(ctx);
        Crypto.Result result = Crypto.SINGLETON.createSignature(UUID.fromString(msg.getGuid()), msg.getType(), new Crypto.Payload(msg.getPayload()), secretKey, skeyIterations);
        // base64. NO_WRAP for end of line
        String signature = new String(Base64.encode(result.bytes, Base64.NO_WRAP));
        msg.setSignature(signature);

        // A nextIterations of -1 leaves the stored count unchanged, so the same count signs the
        // next message.
        if (result.nextIterations != -1) {
            skeyIterations = result.nextIterations - additionalIterationsBurned;
            Storage.getInstance().setSkeyIterations(ctx, skeyIterations);
        }

        return msg;
    }
}
