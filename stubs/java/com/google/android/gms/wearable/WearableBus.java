// Stand-in for the Google Play services wearable data layer: an in-process bus of nodes.
// A node is attached with its capabilities and, when an app of this process runs on it, that app's
// context. A message sent to a node reaches the listeners registered on it and, for an app node,
// the app's WearableListenerService (started through the context, as Play services starts it).
// A test plays the other device by attaching a node without an app and listening on it.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WearableBus {
	/** The node that a client built in this process speaks for. */
	public static final String LOCAL_NODE_ID = "local";
	public static final String ACTION_BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";
	static final String EXTRA_PATH = "path", EXTRA_DATA = "data", EXTRA_NODE = "sourceNodeId";

	private static class Attached {
		Node node;
		Context app;
		Set<String> capabilities;
	}

	private static class Registration<L> {
		final String nodeId, capability;
		final L listener;

		Registration(String nodeId, L listener, String capability) {
			this.nodeId = nodeId;
			this.listener = listener;
			this.capability = capability;
		}
	}

	private static final Map<String, Attached> nodes = new LinkedHashMap<String, Attached>();
	private static final Map<String, List<MessageApi.MessageListener>> listeners = new LinkedHashMap<String, List<MessageApi.MessageListener>>();
	private static final List<Registration<NodeApi.NodeListener>> nodeListeners = new CopyOnWriteArrayList<Registration<NodeApi.NodeListener>>();
	private static final List<Registration<CapabilityApi.CapabilityListener>> capabilityListeners = new CopyOnWriteArrayList<Registration<CapabilityApi.CapabilityListener>>();

	private WearableBus() {
	}

	/** Removes every node and listener. */
	public static synchronized void reset() {
		nodes.clear();
		listeners.clear();
		nodeListeners.clear();
		capabilityListeners.clear();
	}

	/**
	 * Connects a node. app is the context of the app of this process that runs on the node, or
	 * null for a device that a test plays.
	 */
	public static void attach(String nodeId, String displayName, Context app, String... capabilities) {
		Attached attached = new Attached();
		attached.node = new Node(nodeId, displayName);
		attached.app = app;
		attached.capabilities = new HashSet<String>(Arrays.asList(capabilities));
		synchronized (WearableBus.class) {
			nodes.put(nodeId, attached);
		}
		changed(attached, true);
	}

	/** Disconnects a node. */
	public static void detach(String nodeId) {
		Attached attached;
		synchronized (WearableBus.class) {
			attached = nodes.remove(nodeId);
		}
		if (attached != null)
			changed(attached, false);
	}

	private static void changed(Attached attached, boolean connected) {
		for (Registration<NodeApi.NodeListener> r : nodeListeners) {
			if (r.nodeId.equals(attached.node.getId()))
				continue;
			if (connected)
				r.listener.onPeerConnected(attached.node);
			else
				r.listener.onPeerDisconnected(attached.node);
		}
		for (Registration<CapabilityApi.CapabilityListener> r : capabilityListeners) {
			if (attached.capabilities.contains(r.capability))
				r.listener.onCapabilityChanged(capability(r.nodeId, r.capability));
		}
	}

	/** Listens for the messages sent to a node; the node need not be attached yet. */
	public static synchronized void listen(String nodeId, MessageApi.MessageListener listener) {
		List<MessageApi.MessageListener> list = listeners.get(nodeId);
		if (list == null)
			listeners.put(nodeId, list = new CopyOnWriteArrayList<MessageApi.MessageListener>());
		list.add(listener);
	}

	private static synchronized List<MessageApi.MessageListener> receivers(String nodeId) {
		List<MessageApi.MessageListener> list = listeners.get(nodeId);
		return list == null ? Collections.<MessageApi.MessageListener>emptyList() : list;
	}

	static synchronized void unlisten(String nodeId, MessageApi.MessageListener listener) {
		List<MessageApi.MessageListener> list = listeners.get(nodeId);
		if (list != null)
			list.remove(listener);
	}

	/**
	 * Sends a message from one node to another; false when the target is not connected. Listeners
	 * of an app node are called on its main thread, those of a played node on the sender's.
	 */
	public static boolean send(String fromNodeId, String toNodeId, String path, byte[] data) {
		final Attached target;
		synchronized (WearableBus.class) {
			target = toNodeId == null ? null : nodes.get(toNodeId);
			if (target == null)
				return false;
		}
		final MessageEvent event = new MessageEvent(path, data, fromNodeId);
		if (target.app == null) {
			for (MessageApi.MessageListener l : receivers(toNodeId))
				l.onMessageReceived(event);
			return true;
		}
		// The app's listeners are those registered when the message reaches its main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (MessageApi.MessageListener l : receivers(toNodeId))
					l.onMessageReceived(event);
				startListenerService(target.app, event);
			}
		});
		return true;
	}

	private static void startListenerService(Context app, MessageEvent event) {
		Intent query = new Intent(ACTION_BIND_LISTENER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentServices(query, 0)) {
			Intent intent = new Intent(ACTION_BIND_LISTENER)
					.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name))
					.putExtra(EXTRA_PATH, event.getPath())
					.putExtra(EXTRA_DATA, event.getData())
					.putExtra(EXTRA_NODE, event.getSourceNodeId());
			app.startService(intent);
		}
	}

	static synchronized List<Node> peers(String nodeId) {
		List<Node> peers = new ArrayList<Node>();
		for (Attached a : nodes.values())
			if (!a.node.getId().equals(nodeId))
				peers.add(a.node);
		return peers;
	}

	static synchronized CapabilityInfo capability(String nodeId, String capability) {
		Set<Node> capable = new HashSet<Node>();
		for (Attached a : nodes.values())
			if (!a.node.getId().equals(nodeId) && a.capabilities.contains(capability))
				capable.add(a.node);
		return new CapabilityInfo(capability, capable);
	}

	static void addNodeListener(String nodeId, NodeApi.NodeListener listener) {
		nodeListeners.add(new Registration<NodeApi.NodeListener>(nodeId, listener, null));
	}

	static void removeNodeListener(NodeApi.NodeListener listener) {
		for (Registration<NodeApi.NodeListener> r : nodeListeners)
			if (r.listener == listener)
				nodeListeners.remove(r);
	}

	static void addCapabilityListener(String nodeId, CapabilityApi.CapabilityListener listener, String capability) {
		capabilityListeners.add(new Registration<CapabilityApi.CapabilityListener>(nodeId, listener, capability));
	}

	static void removeCapabilityListener(CapabilityApi.CapabilityListener listener) {
		for (Registration<CapabilityApi.CapabilityListener> r : capabilityListeners)
			if (r.listener == listener)
				capabilityListeners.remove(r);
	}
}
