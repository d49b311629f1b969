/*
 * Receives messages from paired devices and forwards those under the prefix to the main activity
 * as path, text and sender node extras; the single-top and clear-top flags let a running instance
 * take them through onNewIntent. Other paths are dropped.
 */
package com.jaltarix.passwear;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerService extends WearableListenerService {

	public static enum MessageIntentKey {
		PATH, DATA, NODE
	}

	private static final String PATH_PREFIX = "PASSWEAR/";

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		String path = messageEvent.getPath();
		// Bytes are decoded with the platform default charset.
		String data = new String(messageEvent.getData());

		if (path.startsWith(PATH_PREFIX)) {
			Intent showIntent = new Intent(getApplicationContext(), MainActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			showIntent.putExtra(MessageIntentKey.PATH.toString(), path);
			showIntent.putExtra(MessageIntentKey.DATA.toString(), data);
			showIntent.putExtra(MessageIntentKey.NODE.toString(), messageEvent.getSourceNodeId());
			startActivity(showIntent);
		}
	}
}
