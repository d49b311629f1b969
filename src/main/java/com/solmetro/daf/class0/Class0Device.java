/*
 * A device that opens a session only when it holds a non-empty id and is given an empty auth
 * token. The session holds a single key whose data is that id.
 */
package com.solmetro.daf.class0;

import com.solmetro.daf.DADevice;
import com.solmetro.daf.DAError;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.DASession;
import com.solmetro.daf.basic.BasicMetaData;
import com.solmetro.daf.basic.BasicSession;

public class Class0Device implements DADevice {

	private BasicMetaData meta = new BasicMetaData();
	private byte[] deviceId;

	public Class0Device(byte[] id) {
		deviceId = id;
	}

	@Override
	public DAMetaData getInfo() {
		return meta;
	}

	@Override
	public DASession createSession(byte[] authToken) throws DAError {
		// The id is checked before the token, so a device with an empty id reports NotProvisioned
		// whatever token is passed.
		if (deviceId.length == 0) {
			throw DAError.NotProvisioned;
		}
		// Only an empty auth token is accepted
		if (authToken.length != 0) {
			throw DAError.BadAuthToken;
		}
		BasicSession s = new BasicSession();
		s.addKey(Class0Key.build(deviceId));
		return s;
	}
}
