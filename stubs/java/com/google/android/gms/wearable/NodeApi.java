// Stand-in for Google Play services: the nodes connected to a client's node on the in-process WearableBus.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Lacks getLocalNode of the Play services NodeApi, and its results always report success whatever
 * the client's state.
 */
public class NodeApi {

	public interface NodeListener {
		void onPeerConnected(Node peer);

		void onPeerDisconnected(Node peer);
	}

	public static class GetConnectedNodesResult implements Result {
		private final List<Node> nodes;

		GetConnectedNodesResult(List<Node> nodes) {
			this.nodes = nodes;
		}

		public List<Node> getNodes() {
			return nodes;
		}

		@Override
		public Status getStatus() {
			return new Status(Status.SUCCESS);
		}
	}

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(WearableBus.peers(client.getNodeId())));
	}

	public void addListener(GoogleApiClient client, NodeListener listener) {
		WearableBus.addNodeListener(client.getNodeId(), listener);
	}

	public void removeListener(GoogleApiClient client, NodeListener listener) {
		WearableBus.removeNodeListener(listener);
	}
}
