/*
 * Wraps a Google API client for sending WearableMessages: the constructor starts connecting,
 * MainActivity sets the reply node, and each send runs on a new thread. That thread writes the
 * message as guid:type:payload:signature bytes onto a path made from the prefix and the type. With
 * no stored node, the first nearby connected node is used.
 */
package com.jaltarix.passwear;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.jaltarix.passwear.common.WearableMessage;

import java.util.List;

public class MessageClient {
	private GoogleApiClient mGoogleApiClient;

	private String nodeId;
	
	public MessageClient(GoogleApiClient apiClient) {
		this.mGoogleApiClient = apiClient;
		apiClient.connect();
	}
	
	public void disconnect() {
		mGoogleApiClient.disconnect();
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	
	public void sendMsg(WearableMessage msg) {
		new Thread(new SendMessageThread(msg)).start();
	}

	public class SendMessageThread implements Runnable {
		String message, path;
		
		public SendMessageThread(WearableMessage msg) {
			this.message = msg.getGuid() + ":" + msg.getTypeString() + ":" + msg.getPayload() + ":" + msg.getSignature();
			this.path = "PASSWEAR/" + msg.getTypeString();
		}
		
		public void run() {
			Wearable.MessageApi.sendMessage(mGoogleApiClient, getBestNode(), this.path, this.message.getBytes());
		}
		
		private String getBestNode() {
			String nodeId = getNodeId();			
			if (nodeId == null) {
				// await blocks, which is why sending runs off the caller's thread. If no node is
				// nearby, null is still returned and passed to sendMessage.
				NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
				List<Node> nodes = result.getNodes();
				for(Node node : nodes){
					if(node.isNearby())
						return node.getId();
				}
			}
			
			return nodeId;
		}
	}
}
