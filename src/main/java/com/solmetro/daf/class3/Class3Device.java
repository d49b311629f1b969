/*
 * A device that accepts any auth token and opens a session holding one Class3Key, which encrypts
 * with RSA.
 */
package com.solmetro.daf.class3;

import com.solmetro.daf.DADevice;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.DASession;
import com.solmetro.daf.basic.BasicMetaData;
import com.solmetro.daf.basic.BasicSession;

public class Class3Device implements DADevice {

	BasicMetaData meta = new BasicMetaData();

	@Override
	public DAMetaData getInfo() {
		return meta;
	}

	@Override
	public DASession createSession(byte[] authToken) {
		BasicSession s = new BasicSession();
		s.addKey(Class3Key.build());
		return s;
	}
}
