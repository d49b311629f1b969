package com.jaltarix.passwearforgood;

import android.app.Activity;

import com.solmetro.daf.basic.BasicSession;

/**
 * The DAF {@link Session}.<br/>
 * Supplies two {@link Key}s, with IDs 0 and 1, to the DAF.
 *
 */
class Session extends BasicSession {
	final Activity activity;
	final byte[] deviceUid;
	
    public Session(Activity act, byte[] uid) {
        activity = act;
        deviceUid = uid;
        // Keys 0 and 1 are the two key IDs this session supplies.
        addKey(new Key(this, 0));
        addKey(new Key(this, 1));
    }
}
