/*
 * Read-write storage key in which setData replaces the bytes that getData returns.
 */
package com.solmetro.daf.class1;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DAError;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.basic.BasicKey;
import com.solmetro.daf.basic.BasicMetaData;

class Class1Key extends BasicKey {

	/**
	 * Because this field is static, bytes set through one key are returned by every Class1Key in
	 * the process. It starts as an empty array rather than null.
	 */
	static byte[] data = new byte[0]; // Key material, stored in a static field
	BasicMetaData meta = new BasicMetaData();

	@Override
	public DAMetaData getInfo() {
		return meta;
	}

	@Override
	public byte[] getData() throws DAError {
		return data;
	}

	@Override
	public void setData(byte[] d) throws DAError {
		// Keeps the caller's array itself, so later changes to that array show through getData.
		data = d;
	}

	static Class1Key build() {
		Class1Key k = new Class1Key();
		k.meta.setFlag(DAAttrib.STORAGE, true);
		k.meta.setFlag(DAAttrib.READ_WRITE, true);
		k.meta.setString(DAAttrib.SERIAL, "class1-key-serial");
		return k;
	}
}
