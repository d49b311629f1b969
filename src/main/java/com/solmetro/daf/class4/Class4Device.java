/*
 * Device that reports one fixed metadata object and hands out sessions carrying a class-2 key and
 * a class-3 key.
 */
package com.solmetro.daf.class4;

import com.solmetro.daf.DADevice;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.DASession;
import com.solmetro.daf.basic.BasicMetaData;
import com.solmetro.daf.basic.BasicSession;
import com.solmetro.daf.class2.Class2Key;
import com.solmetro.daf.class3.Class3Key;

/** A class-4 device exposes a type 2 key, and a type 3 key.
*/
public class Class4Device implements DADevice{

	BasicMetaData meta = new BasicMetaData(); 
	
	public DAMetaData getInfo() {
		return meta;
	}

	/**
	 * Builds a new BasicSession on each call; authToken is not consulted, and the class-2 key is
	 * added first.
	 */
	public DASession createSession(byte[] authToken){
		BasicSession s = new BasicSession();
		s.addKey(Class2Key.build());
		s.addKey(Class3Key.build());
		return s;
	}

}
