// Stand-in for Google Play services: a device on the wearable bus.
package com.google.android.gms.wearable;

public class Node {
	private final String id;
	private final String displayName;

	public Node(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** Every node on the in-process bus is directly connected. */
	public boolean isNearby() {
		return true;
	}

	@Override
	public String toString() {
		return displayName + "(" + id + ")";
	}
}
