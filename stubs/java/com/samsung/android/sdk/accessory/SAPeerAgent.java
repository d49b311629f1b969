// Stand-in for the Samsung Accessory SDK's remote agent; a test plays the Gear device through its hook methods.
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
	/** This stand-in's own code for a connection lost because the device went away. */
	private static final int DEVICE_DETACHED = -1;
	private static final CopyOnWriteArrayList<SAPeerAgent> attached = new CopyOnWriteArrayList<SAPeerAgent>();

	private final String name;
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private SAAgent asked, asking;
	private SASocket socket;

	/** Test hook: a peer agent of a Gear device, found by findPeerAgents once attached. */
	public SAPeerAgent(String name) {
		this.name = name;
	}

	/** Test hook: detaches every peer agent. */
	public static void detachAll() {
		for (SAPeerAgent peer : attached) {
			peer.detach();
		}
	}

	static List<SAPeerAgent> attached() {
		return new ArrayList<SAPeerAgent>(attached);
	}

	/** Test hook: the device connects; findPeerAgents reports this agent. */
	public void attach() {
		attached.addIfAbsent(this);
	}

	/** Test hook: the device goes away; an open connection is lost and pending requests are dropped. */
	public void detach() {
		attached.remove(this);
		SAAgent waiting;
		SASocket lost;
		synchronized (this) {
			waiting = asked;
			asked = null;
			asking = null;
			lost = socket;
			socket = null;
		}
		if (waiting != null) {
			waiting.respond(this, null, SAAgent.CONNECTION_FAILURE);
		}
		if (lost != null) {
			lost.lose(DEVICE_DETACHED);
		}
	}

	boolean isAttached() {
		return attached.contains(this);
	}

	/** Test hook: whether an agent asked this peer for a connection that is not yet answered. */
	public synchronized boolean isConnectionRequested() {
		return asked != null;
	}

	/** Test hook: accepts the agent's connection request; the agent gets CONNECTION_SUCCESS and a socket. */
	public void acceptConnection() {
		SAAgent agent = takeRequest();
		agent.respond(this, connect(agent), SAAgent.CONNECTION_SUCCESS);
	}

	/** Test hook: refuses the agent's connection request. */
	public void rejectConnection() {
		takeRequest().respond(this, null, SAAgent.CONNECTION_FAILURE);
	}

	private synchronized SAAgent takeRequest() {
		if (asked == null) {
			throw new IllegalStateException("no connection request to " + name);
		}
		SAAgent agent = asked;
		asked = null;
		return agent;
	}

	/** Test hook: the device asks the agent for a connection (onServiceConnectionRequested). */
	public void requestConnection(final SAAgent agent) {
		synchronized (this) {
			asking = agent;
		}
		SAAgent.post(new Runnable() {
			public void run() {
				agent.onServiceConnectionRequested(SAPeerAgent.this);
			}
		});
	}

	/** Test hook: whether a connection is open between an agent and this peer. */
	public synchronized boolean isConnected() {
		return socket != null;
	}

	/** Test hook: the next data the agent sent on the connection, or null after timeoutMillis. */
	public byte[] receive(long timeoutMillis) throws InterruptedException {
		return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** Test hook: sends data to the agent on the open connection (the socket's onReceive). */
	public void send(int channelId, byte[] data) {
		SASocket open = socket();
		if (open == null) {
			throw new IllegalStateException("no connection to " + name);
		}
		open.deliver(channelId, data);
	}

	synchronized void requestedBy(SAAgent agent) {
		asked = agent;
	}

	synchronized boolean requesting(SAAgent agent) {
		boolean requesting = asking == agent;
		asking = null;
		return requesting;
	}

	synchronized SASocket socket() {
		return socket;
	}

	synchronized SASocket connect(SAAgent agent) {
		socket = agent.newSocket();
		socket.open(this);
		return socket;
	}

	synchronized void closed(SASocket closed) {
		if (socket == closed) {
			socket = null;
		}
	}

	void sent(byte[] data) {
		received.add(data);
	}

	@Override
	public String toString() {
		return name;
	}
}
