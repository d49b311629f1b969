/*
 * Base class for keys in which every cryptographic and data operation throws
 * DAError.NotImplemented and no mechanisms are listed. Subclasses override only what their key
 * supports and must supply getInfo themselves.
 */
package com.solmetro.daf.basic;

import com.solmetro.daf.DAError;
import com.solmetro.daf.DAKey;
import com.solmetro.daf.DAMechanism;
import com.solmetro.daf.DAMessage;

public abstract class BasicKey implements DAKey {

	@Override
	public DAMechanism[] getMechanisms() {
		// Returns an empty array rather than null, so callers can loop over the result without
		// checking.
		return new DAMechanism[0];
	}

	@Override
	public void encrypt(DAMessage msg) throws DAError {
		throw DAError.NotImplemented;
	}

	@Override
	public void decrypt(DAMessage msg) throws DAError {
		throw DAError.NotImplemented;
	}

	@Override
	public void sign(DAMessage msg) throws DAError {
		throw DAError.NotImplemented;
	}

	@Override
	public void verify(DAMessage msg) throws DAError {
		throw DAError.NotImplemented;
	}

	@Override
	public byte[] getData() throws DAError {
		throw DAError.NotImplemented;
	}

	@Override
	public void setData(byte[] data) throws DAError {
		throw DAError.NotImplemented;
	}

	@Override
	public void generateMaterial() throws DAError {
		throw DAError.NotImplemented;
	}
	
}
