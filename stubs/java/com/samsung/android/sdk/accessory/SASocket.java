// Stand-in for the Samsung Accessory SDK's connection to a peer agent: carries data both ways until closed or lost.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
	private final String name;
	private SAPeerAgent peer;

	protected SASocket(String name) {
		this.name = name;
	}

	/** Hands a copy of the data to the peer; throws when the connection is closed or lost. */
	public void send(int channelId, byte[] data) throws IOException {
		SAPeerAgent to;
		synchronized (this) {
			to = peer;
		}
		if (to == null) {
			throw new IOException(name + " is not connected");
		}
		to.sent(data.clone());
	}

	public void close() {
		SAPeerAgent from;
		synchronized (this) {
			from = peer;
			peer = null;
		}
		if (from != null) {
			from.closed(this);
		}
	}

	public abstract void onReceive(int channelId, byte[] data);

	public abstract void onError(int channelId, String errorString, int error);

	protected abstract void onServiceConnectionLost(int errorCode);

	synchronized boolean isOpen() {
		return peer != null;
	}

	synchronized void open(SAPeerAgent to) {
		peer = to;
	}

	void deliver(final int channelId, byte[] data) {
		final byte[] copy = data.clone();
		SAAgent.post(new Runnable() {
			public void run() {
				// data still in flight when the connection ends is dropped
				if (isOpen()) {
					onReceive(channelId, copy);
				}
			}
		});
	}

	void lose(final int errorCode) {
		synchronized (this) {
			peer = null;
		}
		SAAgent.post(new Runnable() {
			public void run() {
				onServiceConnectionLost(errorCode);
			}
		});
	}
}
