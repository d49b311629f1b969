/*
 * Read-only key whose getData returns the device id it was built with. build flags it as storage
 * and gives it a fixed serial, which BasicSession.getKey(String) matches against.
 */
package com.solmetro.daf.class0;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DAError;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.basic.BasicKey;
import com.solmetro.daf.basic.BasicMetaData;

class Class0Key extends BasicKey {

	final BasicMetaData meta = new BasicMetaData();
	final byte[] deviceId;

	Class0Key(byte[] id) {
		deviceId = id;
	}

	@Override
	public DAMetaData getInfo() {
		return meta;
	}

	@Override
	public byte[] getData() throws DAError {
		return deviceId;
	}

	static Class0Key build(byte[] deviceId) {
		Class0Key k = new Class0Key(deviceId);
		k.meta.setFlag(DAAttrib.STORAGE, true);
		k.meta.setString(DAAttrib.SERIAL, "class0-key-serial");
		return k;
	}
}
