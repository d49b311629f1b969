/*
 * Turns an error into three localized texts and opens ErrorScreenActivity with them as extras.
 */
package com.jaltarix.passwearforgood;

import android.app.Activity;
import android.content.Intent;

public enum ErrorHandler {
    SINGLETON;

    public void show(Activity activity, com.jaltarix.passwear.sdk.Error error) {
        // The title is the error type text followed by the code; for example, type text "Error"
        // and code 12 give "Error 12".
        String errorTitle = String.format("%s %s",
                activity.getResources().getString(error.getErrorType().getResourceId()), error.getErrorCode());
        String errorMessage = activity.getResources().getString(error.getMsgResourceId());
        String recoveryMessage = activity.getResources().getString(error.getRecoveryResourceId());
        final Intent intent = new Intent(activity, ErrorScreenActivity.class);
        intent.putExtra(ErrorScreenActivity.ERROR_TEXT, errorTitle);
        intent.putExtra(ErrorScreenActivity.MSG_TEXT, errorMessage);
        intent.putExtra(ErrorScreenActivity.RECOVERY_TEXT, recoveryMessage);
        activity.startActivity(intent);
    }
}
