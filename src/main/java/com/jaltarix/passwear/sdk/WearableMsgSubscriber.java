/*
 * Receives a wearable message, or the message type and Error when a message was not received.
 */
package com.jaltarix.passwear.sdk;

import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;

public interface WearableMsgSubscriber {

    void onMsgReceived(WearableMessage msg);

    void onMsgNotReceived(Crypto.MessageType msgType, Error err);
}
