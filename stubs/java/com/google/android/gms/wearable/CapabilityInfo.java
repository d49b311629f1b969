// Stand-in for Google Play services: the nodes that advertise one capability.
package com.google.android.gms.wearable;

import java.util.Set;

public class CapabilityInfo {
	private final String name;
	private final Set<Node> nodes;

	public CapabilityInfo(String name, Set<Node> nodes) {
		this.name = name;
		this.nodes = nodes;
	}

	public String getName() {
		return name;
	}

	public Set<Node> getNodes() {
		return nodes;
	}
}
