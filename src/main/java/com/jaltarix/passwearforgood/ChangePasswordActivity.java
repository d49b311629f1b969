/*
 * Runs a passphrase change without a screen of its own. It collects the old and new passwords from
 * PasswordActivity, waits for the wearable app to open, and checks the old passphrase with an
 * authentication process. Only after that check succeeds does it start the change process. The two
 * password fields carry the values between these asynchronous steps. A failed check or change
 * notifies the wearable, clears the fields and asks for the passwords again.
 */
package com.jaltarix.passwearforgood;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.solmetro.daf.app.AuthProcessParams;
import com.solmetro.daf.app.ChangePassphraseProcessParams;
import com.solmetro.daf.app.ProgressCallback;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

/**
 * @brief Change password activity. No UI.
 */
public class ChangePasswordActivity extends JaltarixActivity implements WearableMsgSubscriber {

    /**
     * Request code that onActivityResult matches to recognise the result of the password screen.
     */
    private static int PASSWORD_REQUEST = 1;

    /**
     * Set from the password screen result and cleared by restart(); completeChange() needs both to
     * be non-null.
     */
    private byte[] oldPassword;
    private byte[] newPassword;

    /**
     * Shown from the request to start the wearable app until the wearable answers through
     * onMsgReceived or onMsgNotReceived.
     */
    private Dialog pebbleDialog;

    /**
     * Callbacks for the final change process. Success and failure both send the wearable a done
     * message, but only failure loops back to asking for passwords.
     */
    private ProgressCallback progress = new ProgressCallback() {
        ProgressDialog dialog;

        @Override
        public void onStart() {
            dialog = ProgressDialog.show(ChangePasswordActivity.this,
                    getText(R.string.changepassword_in_progress_title),
                    getText(R.string.changepassword_in_progress_message),
                    true);
        }

        @Override
        public void onSuccess() {
            dialog.dismiss();

            PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), ChangePasswordActivity.this);
            finish();
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            dialog.dismiss();

            PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), ChangePasswordActivity.this);
            restart();
            show(com.jaltarix.passwear.sdk.Error.ERROR_AUTH_PASSWORD_FAILED);
        }
    };

    /**
     * Callbacks for the old-passphrase check. Success moves on to completeChange(); failure
     * restarts with the old-password error.
     */
    private ProgressCallback oldPasswordCheckProgress = new ProgressCallback() {
        ProgressDialog dialog;

        @Override
        public void onStart() {
            dialog = ProgressDialog.show(ChangePasswordActivity.this,
                    getText(R.string.changepassword_in_progress_title),
                    getText(R.string.changepassword_in_progress_message_old_pw),
                    true);
        }

        @Override
        public void onSuccess() {
            dialog.dismiss();

            // old password ok
            completeChange();
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            dialog.dismiss();

            PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), ChangePasswordActivity.this);
            restart();
            show(com.jaltarix.passwear.sdk.Error.ERROR_AUTH_OLD_PASSWORD_FAILED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restart();
    }

    private void restart() {
        oldPassword = null;
        newPassword = null;

        getPassword();
    }

    private void getPassword() {
        final Intent pass = new Intent(this, PasswordActivity.class);
        pass.putExtra(PasswordActivity.MODE, PasswordActivity.ASK_FOR_CHANGE_PASSWORD);
        startActivityForResult(pass, PASSWORD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PASSWORD_REQUEST) {
            // Only on RESULT_OK are the passwords read and the wearable app started.
            if (resultCode == RESULT_OK) {
                oldPassword = data.getByteArrayExtra(PasswordActivity.OLD_PASSWORD);
                newPassword = data.getByteArrayExtra(PasswordActivity.PASSWORD);

                pebbleDialog = ProgressDialog.show(this,
                        getText(R.string.authenticate_in_progress_title),
                        getText(R.string.authenticate_in_progress_open_wearable_message),
                        true);

                // The wearable answers asynchronously through this activity's subscriber methods,
                // onMsgReceived or onMsgNotReceived.
                PfgWearableManager.getInstance().getWearable().startWearableApp(getApplicationContext(), this);
            }
        }

        // This check is made apart from the request code, so any cancelled result closes this
        // activity and passes RESULT_CANCELED to its caller.
        if(resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Builds a device for the stored wearable UUID with single factor off and authenticates with
     * the given passphrase; the outcome arrives in oldPasswordCheckProgress.
     */
    private void confirmOldPassword(byte[] old) {
        Class1Device dev = new Class1Device(this, Storage.getInstance()
                .getWearableUUID(getApplicationContext()), false);
        AuthProcessParams ap = AuthApplication.authenticate(dev);
        ap.setPassphrase(old);
        ap.setProgressCallback(oldPasswordCheckProgress);
        ap.start();
    }

    private void completeChange() {
        boolean singleFactor = Storage.getInstance().getSingleFactorState(getApplicationContext());

        if (oldPassword == null || newPassword == null || singleFactor) {
            throw new IllegalStateException("completeChange() called without passwords or single factor is on.");
        }

        Class1Device dev = new Class1Device(this, Storage.getInstance()
                .getWearableUUID(getApplicationContext()), false);

        // Reuses the old passphrase that confirmOldPassword just checked, together with the new
        // one; the result arrives in progress.
        ChangePassphraseProcessParams cp = AuthApplication.changePassphrase(dev);

        cp.setExistingPassphrase(oldPassword);
        cp.setNewPassphrase(newPassword);

        cp.setProgressCallback(progress);
        cp.start();
    }
    
    @Override
    public void onMsgReceived(WearableMessage msg) {
        // Only OPEN leads to the next step, the old passphrase check; every other message type is
        // ignored.
        switch (msg.getType()) {
            case OPEN:
                pebbleDialog.dismiss();
                confirmOldPassword(oldPassword);
                break;
        }
    }

    @Override
    public void onMsgNotReceived(Crypto.MessageType msgType, com.jaltarix.passwear.sdk.Error error) {
        // When no wearable reply arrives, the activity finishes before the error is shown, so
        // there is no password retry.
        pebbleDialog.dismiss();
        finish();
        show(error);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the wearable wait dialog if one was shown, so it does not outlive the
        // activity.
        if(pebbleDialog != null) {
            pebbleDialog.dismiss();
        }
    }
}
