// Stand-in for Google Play services: sends messages between nodes of the in-process WearableBus.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {

	public interface MessageListener {
		void onMessageReceived(MessageEvent messageEvent);
	}

	/**
	 * Has no getRequestId, which the Play services result offers beside its status.
	 */
	public static class SendMessageResult implements Result {
		private final Status status;

		SendMessageResult(Status status) {
			this.status = status;
		}

		@Override
		public Status getStatus() {
			return status;
		}
	}

	public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		boolean sent = WearableBus.send(client.getNodeId(), nodeId, path, data);
		return new PendingResult<SendMessageResult>(new SendMessageResult(new Status(sent ? Status.SUCCESS : Status.TARGET_NODE_NOT_CONNECTED)));
	}

	public void addListener(GoogleApiClient client, MessageListener listener) {
		WearableBus.listen(client.getNodeId(), listener);
	}

	public void removeListener(GoogleApiClient client, MessageListener listener) {
		WearableBus.unlisten(client.getNodeId(), listener);
	}
}
