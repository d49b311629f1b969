/*
 * Contract for awaiting a wearable reply: subscribe, then startThread; interruptThread cancels;
 * endSubscription drops the subscriber.
 */
package com.jaltarix.passwear.sdk;

import com.jaltarix.passwear.common.Crypto;

public interface MessageHandler
{
	public void subscribe( WearableMsgSubscriber sub, Crypto.MessageType type);

	public void interruptThread();

	public void startThread();
	
	public void endSubscription();
}
