/*
 * DAFApplication subclass that picks the app's screens: ProvisioningActivity for provisioning, and
 * for authentication LockScreenActivity when a warning is present or AuthRequestActivity when the
 * warning is null.
 */
package com.jaltarix.passwearforgood;

import android.util.Log;

import com.solmetro.daf.app.AuthenticationWarning;
import com.solmetro.daf.app.DAFApplication;

public class AuthApplication extends DAFApplication {

    public static final String TAG = "pfg.Application";
    
    @Override
    protected Class<?> getProvisioningActivityClass() {
        return ProvisioningActivity.class;
    }
    
    @Override
    protected Class<?> getAuthenticationActivityClass(AuthenticationWarning warning) {
        return warning != null ? LockScreenActivity.class : AuthRequestActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "created application");
    }
}
