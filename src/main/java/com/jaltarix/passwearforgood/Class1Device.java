/*
 * Presents the stored wearable as a DADevice. Its metadata carries the UUID as the serial, and
 * sessions are opened around the activity and the UUID bytes.
 */
package com.jaltarix.passwearforgood;

import android.app.Activity;

import com.solmetro.daf.DAAttrib;
import com.solmetro.daf.DADevice;
import com.solmetro.daf.DAError;
import com.solmetro.daf.DAMetaData;
import com.solmetro.daf.DASession;
import com.solmetro.daf.basic.BasicMetaData;

import java.nio.charset.Charset;

public class Class1Device implements DADevice {

    private Activity activity;
    private byte [] deviceUid;
    private BasicMetaData meta = new BasicMetaData();

    public Class1Device(Activity act, String uid, boolean singleFactor) {
        activity = act;
        // The UUID is kept as UTF-8 bytes for the session, while the metadata keeps the string
        // form.
        deviceUid = uid.getBytes(Charset.forName("UTF-8"));

        meta.setString(DAAttrib.SERIAL, uid);
        meta.setFlag(DAAttrib.HARDWARE, true);
        meta.setString(DAAttrib.NAME, "Wearable");

        // Single-factor devices also mark their path as authentic and protected; both calls in
        // ChangePasswordActivity pass false.
        if(singleFactor) {
            meta.setFlag(DAAttrib.AUTHENTIC_PATH, true);
            meta.setFlag(DAAttrib.PROTECTED_PATH, true);
        }
    }

    @Override
    public DAMetaData getInfo() {
        return meta;
    }

    /*
     Creates a new session around this device.
     Only an empty auth token is accepted.
     */
    @Override
    public DASession createSession(byte[] authToken) throws DAError {
        if (authToken.length == 0)
            return new Session(activity, deviceUid);
        else
            throw DAError.BadAuthToken;
    }
}
