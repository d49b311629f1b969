package com.solmetro.daf.basic;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DAMetaData;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic implementation of an object's metadata
 * 
 * <p>This class is a minimal implementation. It may assist you to implement your key/hardware class; use it as appropriate, or not.</p>
 * 
 * <p>Its basic usage is:</p>
 * <ul>
 * <li>Instantiate once for each instance of your key or hardware device</li>
 * <li>Call the setters, e.g. setFlag(), setString() as you load information into your device or key.</li>
 * <li>Return this object from your device's getInfo() and key's getInfo() methods</li>
 * </ul>
 */
public class BasicMetaData implements DAMetaData {

	/**
	 * One map per value type; an attribute absent from a map reads back as null, not false or
	 * empty.
	 */
	Map<DAAttrib, Boolean> flags = new HashMap<DAAttrib, Boolean>();
	Map<DAAttrib, String> strings = new HashMap<DAAttrib, String>();
	Map<DAAttrib, byte[]> datas = new HashMap<DAAttrib, byte[]>();

	@Override
	public byte[] getData(DAAttrib attr) {
		// The stored array itself is returned, so changes by the caller show up in later reads.
		return datas.get(attr);
	}

	@Override
	public String getString(DAAttrib attr) {
		return strings.get(attr);
	}

	@Override
	public Boolean getFlag(DAAttrib attr) {
		return flags.get(attr);
	}

	public void setData(DAAttrib attr, byte[] value) {
		datas.put(attr, value);
	}

	public void setString(DAAttrib attr, String value) {
		strings.put(attr, value);
	}

	/**
	 * Setting the same attribute again replaces the earlier value.
	 */
	public void setFlag(DAAttrib attr, boolean value) {
		flags.put(attr, value);
	}
}
