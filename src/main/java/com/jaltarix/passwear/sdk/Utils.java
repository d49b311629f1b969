package com.jaltarix.passwear.sdk;

import android.content.Context;
import android.util.Base64;

import com.jaltarix.passwear.Environment;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;

import java.util.UUID;

/**
 * Checks of the wearable's replies.
 */
public class Utils {

    /**
     * Checks a reply's signature with the stored secret at the stored count, allowing the drift
     * the wearable allows, and on success stores the count after the one it was signed at, as the
     * wearable does with the phone's messages.
     */
    public static boolean isValid(WearableMessage msg, Context ctx) {
        String secret = Storage.getInstance().getSkeySecret(ctx);
        // Without a stored secret, or for an unsigned reply, the reply is never valid, and the
        // stored count is left as it is.
        if (secret == null || msg.getSignature() == null)
            return false;

        int iterations = Crypto.SINGLETON.validateSignatureWithDrift(
                Crypto.Utils.newSignature(Base64.decode(msg.getSignature(), Base64.NO_WRAP)),
                UUID.fromString(msg.getGuid()),
                msg.getType(),
                new Crypto.Payload(msg.getPayload()),
                Crypto.Utils.newHashbytes(Base64.decode(secret, Base64.NO_WRAP)),
                Storage.getInstance().getSkeyIterations(ctx),
                Environment.SINGLETON.getInt(Environment.Variable.ALLOWED_DRIFT));

        // -1 means that no count within the allowed drift matched.
        if (iterations == -1)
            return false;

        // The next reply is checked from one count below the matched one. For example, a match at
        // 95 stores 94.
        Storage.getInstance().setSkeyIterations(ctx, iterations - 1);
        return true;
    }
}
