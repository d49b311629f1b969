/*
 * A device that accepts any auth token and opens a session holding one new Class1Key. That key's
 * data is static, so every session sees the same bytes.
 */
package com.solmetro.daf.class1;

import com.solmetro.daf.DADevice;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.DASession;
import com.solmetro.daf.basic.BasicMetaData;
import com.solmetro.daf.basic.BasicSession;

public class Class1Device implements DADevice {

	BasicMetaData meta = new BasicMetaData();

	@Override
	public DAMetaData getInfo() {
		return meta;
	}

	@Override
	public DASession createSession(byte[] authToken) {
		BasicSession s = new BasicSession();
		s.addKey(Class1Key.build());
		return s;
	}
}
