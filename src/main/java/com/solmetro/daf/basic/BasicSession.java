package com.solmetro.daf.basic;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DAKey;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.DASession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Basic implementation of a DAF session
 * 
 * <p>This class is a minimal implementation. It may assist you to implement your device class; use it as appropriate, or not.</p>
 * 
 * <p>Its basic usage is:</p>
 * <ul>
 * <li>Instantiate one for each device session. You will probably instantiate exactly one of these objects per connection session 
 * within the createSession() method of your device. But if not, that's fine too.</li>
 * <li>Call addKey() as appropriate to populate the session. Then return this object from that createSession() method.</li>
 * </ul>
 */
public class BasicSession implements DASession {

	/**
	 * Keys keep the order they were added in, which is the order used for index lookup.
	 */
	private List<DAKey> keys = new ArrayList<DAKey>();
	/**
	 * Nothing in this class fills this metadata, so getInfo() returns an empty set of attributes
	 * unless a caller adds some.
	 */
	private BasicMetaData meta = new BasicMetaData();

	public void addKey(DAKey k) {
		keys.add(k);
	}

	@Override
	public DAMetaData getInfo() {
		return meta;
	}

	@Override
	public int getKeyCount() {
		return keys.size();
	}

	@Override
	public DAKey getKey(int index) {
		// An index out of range gives null rather than an exception.
		if (index < 0 || index >= keys.size())
			return null;
		return keys.get(index);
	}

	@Override
	public DAKey getKey(String serial) {
		// Linear search that returns the first key whose SERIAL matches; a key without a SERIAL is
		// skipped, and a null serial matches nothing.
		Iterator<DAKey> iterator = keys.iterator();
		while (iterator.hasNext()) {
			DAKey key = iterator.next();
			String ks = key.getInfo().getString(DAAttrib.SERIAL);
			if (ks != null && ks.equals(serial))
				return key;
		}
		return null;
	}

	@Override
	public boolean isConnected() {
		// Always reports not connected.
		return false;
	}
}
