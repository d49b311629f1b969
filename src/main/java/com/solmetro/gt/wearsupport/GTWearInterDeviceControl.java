/*
 * Manages one Wearable Data Layer connection and sends DataMap messages from this device to nearby
 * connected nodes. connect() must run before any node query or send, and it holds a one-permit
 * semaphore until close() or a failed connect releases it. Each send blocks briefly on a
 * GTWearInterDeviceControlResult until the Play services callback reports a status, which
 * mapErrorCode turns into a GT code. A message whose map carries "interd_ensure_received" gets a
 * message ID and a 1500 ms timer. The timer is cancelled when the listen service passes the
 * matching acknowledgement back through processReceivedMessageAcknowledgement; otherwise the
 * registered message listener is told which node timed out.
 */
package com.solmetro.gt.wearsupport;

import android.content.Context;
import android.os.Bundle;

import com.solmetro.gt.ndkproxy.util.GTLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class GTWearInterDeviceControl implements GoogleApiClient.ConnectionCallbacks,
											     GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = GTWearInterDeviceControl.class.getSimpleName();
	private GoogleApiClient	apiClient;
	/**
	 * Shared lazily created instance; the listen service reaches it through createInstance(), so
	 * both sides use the same listeners and ack state.
	 */
	private static GTWearInterDeviceControl instance = null;
	private WearNodeListener nodeListener;
	private GTWearMessageListener messageListener;
	/**
	 * Next ID handed to a message that asks for a receipt; it grows by one per such send and is
	 * never reset, so the first tracked message gets 0, the next 1.
	 */
	private int ackCounter = 0;
	private Timer ackTimer = null;

	/**
	 * One-shot bridge between the asynchronous send callback and the blocking sendDataMap:
	 * onResult stores the mapped status in the outer sendResult and wakes the waiter.
	 */
	class GTWearInterDeviceControlResult implements ResultCallback<MessageApi.SendMessageResult>{
		private Object lock = new Object();
		private boolean notified = false;
		
		/**
		 * Returns 1 once the wait ends, whether onResult ran or the 150 ms ran out, and 100 if the
		 * thread is interrupted. Callers must read sendResult to learn the real outcome.
		 */
		public int waitOnObject() {
			int waitResult;
			try {
				synchronized (lock){
					// The notified flag covers a callback that ran before the caller got here;
					// without it the caller would sleep the full 150 ms for a notify that already
					// happened.
					if (!notified) {
						GTLog.log(16, TAG, "Calling Wait");
						lock.wait(150);
					} else {
						GTLog.log(16, TAG, "Wait not needed as Notify called");
					}
				waitResult = 1;
				}
			} catch (InterruptedException e) {
				waitResult = 100;
			}
			return waitResult;
		}

		@Override
		public void onResult(MessageApi.SendMessageResult result) {
			boolean success =result.getStatus().isSuccess();
			GTLog.log(16, TAG, "MessageSendSuccess =" + success + " statusCode = " + result.getStatus().getStatusCode());
			if (!success){
				GTLog.log(16, TAG, "MessageSendFailed error code =" +result.getStatus().getStatusCode());
				// Play services status codes become GT codes; for example, a status code of 4004
				// is stored as 103.
				sendResult = mapErrorCode(result.getStatus().getStatusCode());
			}else{
				sendResult = 1;
			}
			synchronized (lock){
				GTLog.log(16, TAG, "Calling Notify");	
				notified = true;
				lock.notify();
			}
		}
	}
		
	private GTWearInterDeviceControl(){
		GTLog.log(16, TAG, "GTWearInterDeviceControl()");
		// One permit, so only one connection can be open at a time; a second connect() blocks
		// until close() or a failed connect releases the permit.
		connectSemaphore = new Semaphore(1);
	}
	
	public static GTWearInterDeviceControl createInstance(){
		if (instance == null){
			instance = new GTWearInterDeviceControl();
		}
		return instance;
	}
		
	/**
	 * Returns null until createInstance() has run at least once.
	 */
	public static GTWearInterDeviceControl getInstance(){
		return instance;
	}
	
	public void registerClientWearableListenerService(WearNodeListener listener){
		nodeListener = listener;
	}
	
	private Semaphore connectSemaphore;
	/**
	 * Written by the callback thread in onResult and read by the sending thread after waitOnObject
	 * returns.
	 */
	private int sendResult;
	/**
	 * -1 means no receipt is awaited. Only one message is tracked at a time, so a newer tracked
	 * send replaces the previous ID and node.
	 */
	private int pendingAckId = -1;
	private String pendingAckNode = null;
	
	/**
	 * Returns 1 on success. On success the semaphore permit stays taken until close(). An
	 * interrupt while waiting for the permit returns 104 without building a client.
	 */
	public int connect(Context context){		
		GTLog.log(16, TAG, "GDWear connect to Google APIs");
		try {
			connectSemaphore.acquire();
		} catch (InterruptedException e) {
			GTLog.log(12, TAG, "Error Getting Semaphore");
			return 104;
		}
		GTLog.log(16, TAG, "GDWear connect to Google APIs - Access Granted");
		apiClient =  new GoogleApiClient.Builder(context)
						.addApi(Wearable.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();
		// Blocks the calling thread for up to 3 seconds, so this must not run on the main thread.
		// The connection callbacks registered above have empty bodies; the result is taken from
		// here.
		ConnectionResult connectionResult = apiClient.blockingConnect(3, TimeUnit.SECONDS);
		int connect;
		if (connectionResult.isSuccess()){
			connect = 1;
		}
		else{
			GTLog.log(16, TAG, "GDWear connect to Google APIs FAILED reason = "+connectionResult.getErrorCode());
			// On failure the client is dropped and the permit is released here, because close()
			// does nothing when apiClient is null.
			apiClient = null;
			connectSemaphore.release();
			connect = mapErrorCode(connectionResult.getErrorCode());
		}
		return connect;
	}

	
	public String getLocalNodeID(){
		// await() blocks until Play services answers and needs the client from connect() to be
		// connected.
		NodeApi.GetLocalNodeResult localnode = Wearable.NodeApi.getLocalNode(apiClient).await();
		String localID = localnode.getNode().getId();
		GTLog.log(16, TAG, "Local Node ID =  "+localID);
		return localID;
	}
	
	public String getLocalNodeName(){
		NodeApi.GetLocalNodeResult localNodeResult= Wearable.NodeApi.getLocalNode(apiClient).await();
		String localName = localNodeResult.getNode().getDisplayName();
	 	GTLog.log(16, TAG, "Local Node Display Name =  " + localName);
	 	return localName;
	}
	
	/**
	 * Only nodes reporting isNearby() are kept. When the node list is null the set comes back
	 * empty, which sendMessage then reports as 103.
	 */
	public Collection<ConnectedNode> getConnectedNodes(){
		HashSet<ConnectedNode> connectedSet = new HashSet<ConnectedNode>();
		
		NodeApi.GetConnectedNodesResult connectedNodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
		if (connectedNodes.getNodes()!= null){
			GTLog.log(16, TAG, "getNodes number Nodes = " + connectedNodes.getNodes().size());
			for (Node con: connectedNodes.getNodes()) {
				if (con.isNearby()){
					GTLog.log(16, TAG, "getNode nodeID = "+con.getId()+" nodeDisplayName ="+con.getDisplayName());
					connectedSet.add(new ConnectedNode(con.getId(), con.getDisplayName()));
				}
			}
		}
		else{
			GTLog.log(16, TAG, "getConnectedNodes returned NULL");
		}
		return connectedSet;
	}
	
	/**
	 * @param path message path
	 * @param targetNodeId node to send message to
	 * @param message the Bundle to send
	 * @return The result code of the operation
	 */
	public int sendMessageToNode(String targetNodeId, String path, Bundle message){
		GTLog.log(16, TAG, "GDWear sendMessageToNode Node = " + targetNodeId);
		// Every Bundle value is copied into a DataMap so it can be serialised with toByteArray in
		// sendDataMap.
		DataMap map = DataMap.fromBundle(message);
		return sendDataMap(targetNodeId, path, map);
	}
	
	/**
	 * @param path message path
	 * @param targetNodeId node to send message to 
	 * @param uri for including in intent
	 * @param title for including in intent
	 * @param cc for including in intent
	 * @return The result code of the operation
	 */
	public int sendMessageToNode(String targetNodeId, String path, String uri, String title, String cc){
		GTLog.log(16, TAG, "GDWear sendMessageToNode Node = " + targetNodeId);
		DataMap map = new DataMap();
		// These three keys are the ones launchMessageIntent in the listen service reads back to
		// build its intent.
		map.putString("interd_Intent_Payload", uri);
		map.putString("interd_Intent_Extra_Title", title);
		map.putString("interd_Intent_Extra_CC", cc);
		return sendDataMap(targetNodeId, path, map);

	}
	
	/**
	 * Only an ID equal to the pending one stops the timer. An acknowledgement for an older,
	 * replaced message is ignored.
	 */
	public void processReceivedMessageAcknowledgement(int msgID){
		if (msgID == pendingAckId){
			cancelAckTimer();
			pendingAckId = -1;
			pendingAckNode = null;
		}
	}
	
	/**
	 * Replaces any earlier pending receipt. The timer fires once after 1500 ms and calls
	 * onAckTimeout on the Timer's own thread.
	 */
	private synchronized void scheduleAckTimeout(int newMsgId, String targetNodeId){
		GTLog.log(16, TAG, "signalWaitingForAcknowledgementTimer");
		if (ackTimer != null) { ackTimer.cancel();}
		pendingAckId = newMsgId;
		pendingAckNode = targetNodeId;
		ackTimer = new Timer();
		ackTimer.schedule(new TimerTask() {
			public void run() {
				onAckTimeout();
			} }, 1500);
	}
	
	/**
	 * Also clears the pending ID and node, but only when a timer exists.
	 */
	private synchronized void cancelAckTimer(){
		GTLog.log(16, TAG, "clearWaitingForAcknowledgementTimer");
		if (ackTimer != null) { 
			ackTimer.cancel(); 
			ackTimer = null; 
			pendingAckId = -1;
			pendingAckNode = null;
		}
	}
	
	/**
	 * Reports pendingAckNode; if an acknowledgement cleared it first, the listener receives null.
	 */
	private synchronized void onAckTimeout(){
		GTLog.log(16, TAG, "onAcknowledgementTimeout");
		if (messageListener!=null){
			messageListener.onAcknowledgementTimeout(pendingAckNode);
		}
	}
	
	/**
	 * Example: with ackCounter at 5, a map containing "interd_ensure_received" gets
	 * "!GDWear_messageID" = 5, a 1500 ms timer for targetNodeId, and ackCounter becomes 6. The
	 * receiver echoes that ID back so processReceivedMessageAcknowledgement can match it.
	 */
	private int sendDataMap(String targetNodeId, String path, DataMap map){
		boolean ensure = map.containsKey("interd_ensure_received");
		if (ensure){
			scheduleAckTimeout(ackCounter, targetNodeId);
			map.putInt("!GDWear_messageID", pendingAckId);
			ackCounter++;
		}
		
		// Preset so that a callback arriving after the 150 ms wait leaves 113 as the returned
		// code.
		sendResult = 113;
		GTWearInterDeviceControlResult callBackResult = new GTWearInterDeviceControlResult();
		Wearable.MessageApi.sendMessage(apiClient, targetNodeId, path, map.toByteArray())
								.setResultCallback(callBackResult);
		int result = callBackResult.waitOnObject();
		// Only the normal wait outcome is swapped for the send status; the interrupt code 100 is
		// returned unchanged.
		if (result == 1){
			result = sendResult;
			GTLog.log(16, TAG, "GTWear send returning "+sendResult);
		}
		return result;		
	}
	
	/**
	 * Sends to every nearby node in turn but ignores each send's code. It returns 1 whenever at
	 * least one node was found, and 103 when none were.
	 */
	public int sendMessage(String path, String uri, String extraTitle, String extraCC){
		Collection<ConnectedNode> nodes = getConnectedNodes();
		int result;
		if (nodes.size() ==0){
			result = 103;
		}
		else{
			for(ConnectedNode node:nodes){
				this.sendMessageToNode(node.getNodeId(), path, uri, extraTitle, extraCC);
			}
			result = 1;	
		}
		return result;
	}

	public int sendMessage(String path, Bundle messageBundle){
		Collection<ConnectedNode> nodes = getConnectedNodes();
		int result;
		if (nodes.size() ==0){
			result = 103;
		}
		else{
			for(ConnectedNode node:nodes){
				this.sendMessageToNode(node.getNodeId(), path, messageBundle);
			}
			result = 1;
		}
		return result;
	}
	
	/**
	 * Disconnects and gives the connect permit back so a later connect() can proceed. Calling it
	 * again, or calling it before a connect, does nothing.
	 */
	public void close(){
		if (apiClient != null){
			GTLog.log(16, TAG, "close GoogleAPIClient ");
			apiClient.disconnect();
			apiClient = null;
			connectSemaphore.release();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// nothing here - connect() uses blockingConnect
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// nothing here	
	}

	public void registerGTWearMessageListener(GTWearMessageListener listener) {
		GTLog.log(16, TAG, "registerGTWearMessageListener "+listener);
		messageListener = listener;
	}
	
	public GTWearMessageListener getGTWearMessageListener(){
		return messageListener;
	}

	public void onMessageReceived(MessageEvent eventData) {
		if (nodeListener!= null){
			WearNodeListener listener = nodeListener;
		}	
	}
	
	public void onDataChanged(DataEventBuffer dataEventBuffer) {
		if (nodeListener!= null){
			WearNodeListener listener = nodeListener;
		}
	}
	
	/**
	 * Forwards peer events from the listen service to the listener set through
	 * registerClientWearableListenerService, when one is set.
	 */
	public void onNodeConnected(Node connectedNode) {
		if (nodeListener!= null){
			nodeListener.onNodeConnected(connectedNode);
		}
	}
		
	public void onNodeDisconnected(Node disconnectedNode) {
		if (nodeListener!= null){
			nodeListener.onNodeDisconnected(disconnectedNode);
		}	
	}

	/**
	 * Maps the Google error codes to the GT code
	 */
	private static int mapErrorCode(int errorCode) {
		int result;
		// Example: a connection error code of 2 maps to 102 and 4002 maps to 111; -1 and 0 both
		// map to the success code 1.
		switch (errorCode) {
		case -1:
		case 0:
			result = 1;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			result = 102;
			break;
		case 9:
		case 10:
		case 11:
		case 16:
			result = 101;
			break;
		case 4000:
		case 4004:
			result = 103;
			break;
		case 4001:
		case 4002:
			result = 111;
			break;
		case 4003:
		case 4005:
			result = 110;
			break;
		// Any code not listed, such as 7 or 4006, falls through to 100.
		default:
			result = 100 ;

		}
		return result;
	}
}
