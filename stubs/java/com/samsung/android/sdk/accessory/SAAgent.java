// Stand-in for the Samsung Accessory SDK's agent service: finds the attached SAPeerAgents and connects to them.
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.List;

public abstract class SAAgent extends Service {
	public static final int CONNECTION_SUCCESS = 0;
	public static final int CONNECTION_ALREADY_EXIST = 1029;
	/** Peer query results: an agent found, or no accessory device connected. */
	static final int PEER_AGENT_FOUND = 0, DEVICE_NOT_CONNECTED = 1793;
	/** This stand-in's own result for a connection that the peer refused or could not make. */
	static final int CONNECTION_FAILURE = -1;

	private final String name;
	private final Class<? extends SASocket> socketClass;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.name = name;
		this.socketClass = socketClass;
	}

	/** Answers on the main thread: onFindPeerAgentResponse(peer, 0) per attached peer, or (null, 1793) when none is. */
	protected void findPeerAgents() {
		final List<SAPeerAgent> peers = SAPeerAgent.attached();
		post(new Runnable() {
			public void run() {
				if (peers.isEmpty()) {
					onFindPeerAgentResponse(null, DEVICE_NOT_CONNECTED);
				}
				for (SAPeerAgent peer : peers) {
					onFindPeerAgentResponse(peer, PEER_AGENT_FOUND);
				}
			}
		});
	}

	/** Asks the peer for a connection; it answers through onServiceConnectionResponse. */
	protected void requestServiceConnection(SAPeerAgent peerAgent) {
		SASocket open = peerAgent.socket();
		if (open != null) {
			respond(peerAgent, open, CONNECTION_ALREADY_EXIST);
		} else if (!peerAgent.isAttached()) {
			respond(peerAgent, null, CONNECTION_FAILURE);
		} else {
			peerAgent.requestedBy(this);
		}
	}

	/** Accepts a connection that the peer asked for in onServiceConnectionRequested. */
	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		SASocket open = peerAgent.socket();
		if (open != null) {
			respond(peerAgent, open, CONNECTION_ALREADY_EXIST);
		} else if (!peerAgent.requesting(this)) {
			respond(peerAgent, null, CONNECTION_FAILURE);
		} else {
			respond(peerAgent, peerAgent.connect(this), CONNECTION_SUCCESS);
		}
	}

	protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

	protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

	protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

	void respond(final SAPeerAgent peerAgent, final SASocket socket, final int result) {
		post(new Runnable() {
			public void run() {
				onServiceConnectionResponse(peerAgent, socket, result);
			}
		});
	}

	/** A new socket of the class given at construction; an inner class gets this agent as its outer instance. */
	SASocket newSocket() {
		try {
			Constructor<? extends SASocket> constructor;
			if (socketClass.isMemberClass() && !Modifier.isStatic(socketClass.getModifiers())) {
				constructor = socketClass.getDeclaredConstructor(socketClass.getDeclaringClass());
				constructor.setAccessible(true);
				return constructor.newInstance(this);
			}
			constructor = socketClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("agent " + name + " cannot make a " + socketClass.getName(), e);
		}
	}

	/** The framework calls agents and sockets back on the main thread. */
	static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
