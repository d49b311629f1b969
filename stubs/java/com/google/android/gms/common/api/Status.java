// Stand-in for Google Play services: the status code of an API call (0 is success).
package com.google.android.gms.common.api;

public final class Status {
	public static final int SUCCESS = 0;
	public static final int TARGET_NODE_NOT_CONNECTED = 4000;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Only 0 counts here; Play services also counts negative codes as success.
	 */
	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
