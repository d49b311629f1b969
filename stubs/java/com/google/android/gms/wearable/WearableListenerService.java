// Stand-in for Google Play services: the service that WearableBus starts for a message sent to its app's node.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Play services binds to this service; here it is started instead.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && WearableBus.ACTION_BIND_LISTENER.equals(intent.getAction())) {
			onMessageReceived(new MessageEvent(intent.getStringExtra(WearableBus.EXTRA_PATH),
					intent.getByteArrayExtra(WearableBus.EXTRA_DATA), intent.getStringExtra(WearableBus.EXTRA_NODE)));
		}
		return START_NOT_STICKY;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}
}
