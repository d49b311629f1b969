// Stand-in for Google Play services: a client of the in-process wearable bus (WearableBus), acting as one node.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.wearable.WearableBus;

public class GoogleApiClient {
	private final Context context;
	private final String nodeId;
	private boolean connected;

	public GoogleApiClient(Context context, String nodeId) {
		this.context = context;
		this.nodeId = nodeId;
	}

	public Context getContext() {
		return context;
	}

	/** The bus node this client speaks for. */
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * Connects at once, unlike Play services, whose connect() is asynchronous.
	 */
	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public void blockingConnect() {
		connect();
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, WearableBus.LOCAL_NODE_ID);
		}
	}
}
