/*
 * Guides the user through authentication: an unlock screen, then a wearable QR scan unless
 * Bluetooth mode is on, then a password unless single-factor mode is on, and finally the DAF
 * authentication process. Each step is started with startActivityForResult, and onActivityResult
 * routes the answer by request code. completeAuth builds a Class1Device and starts authentication
 * with the progress callback. That callback sends DONE to the wearable on success and on error,
 * and on success either offers a device reset or moves to LockScreenActivity. Cancelling the scan
 * or the password also sends DONE and goes back to an earlier step.
 */
package com.jaltarix.passwearforgood;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.solmetro.daf.app.AuthProcessParams;
import com.solmetro.daf.app.AuthenticationWarning;
import com.solmetro.daf.app.ProgressCallback;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

import java.io.ByteArrayOutputStream;

public class AuthRequestActivity extends JaltarixActivity implements WearableMsgSubscriber {

    /**
     * The request codes 0, 2 and 3 differ, so onActivityResult can tell which screen answered.
     */
    private static int UNLOCK_REQUEST = 0;
    private static int PASSWORD_REQUEST = 2;
    private static int ZBAR_QR_SCANNER_REQUEST = 3;
    /**
     * Passphrase from PasswordActivity; restart clears it, and only two-factor mode uses it.
     */
    private byte[] password;

    AuthenticationWarning authenticationWarning;

    /**
     * dialog is created in onStart, so onSuccess and onError depend on onStart having run first.
     */
    private ProgressCallback progress = new ProgressCallback() {
        ProgressDialog dialog;

        @Override
        public void onStart() {
            dialog = ProgressDialog.show(AuthRequestActivity.this, getText(R.string.authenticate_in_progress_title),
                    getText(R.string.authenticate_in_progress_message), true);
        }

        @Override
        public void onSuccess() {
            dialog.dismiss();
            PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), AuthRequestActivity.this);
            String authType = Storage.getInstance().getUpdatedAuthType(getApplicationContext());
            // Auth type QR turns Bluetooth auth off and any other value turns it on; only BC turns
            // confirm auth on.
            Storage.getInstance().setBluetoothAuth(getApplicationContext(), !authType.equals("QR"));
            Storage.getInstance().setConfirmAuth(getApplicationContext(), authType.equals("BC"));
            if (Storage.getInstance().isDeviceResetWanted(getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AuthRequestActivity.this);
                // The message follows the current single-factor state, e.g. true selects
                // single_factor_warning_off.
                builder.setMessage(Storage.getInstance().getSingleFactorState(getApplicationContext()) ? R.string.single_factor_warning_off : R.string.single_factor_warning_on)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_ok_button_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Storage.getInstance().setSingleFactorSwitchInProgress(getApplicationContext(), true);
                                Actions.resetDevice(getApplicationContext());
                                Actions.resetDevice(getApplicationContext());
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Intent intent = new Intent(getApplicationContext(), LockScreenActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onError(Exception exception) {
            PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), AuthRequestActivity.this);
            dialog.dismiss();
            // The flow restarts with an error only once Key.isGetDataComplete is set; otherwise
            // the dialog just closes.
            if (Key.isGetDataComplete) {
                restart();
                show(com.jaltarix.passwear.sdk.Error.ERROR_AUTH_PASSWORD_FAILED);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restart();
    }

    /**
     * Re-initialises the wearable manager with this activity and discards any password before
     * showing the unlock screen again.
     */
    public void restart() {
        PfgWearableManager.init(this);
        password = null;
        getUnlock();
    }

    private void getUnlock() {
        Intent intent = new Intent(this, UnlockScreenActivity.class);
        startActivityForResult(intent, UNLOCK_REQUEST);
    }

    private void getQrCode() {
        Intent intent = new Intent(this, ZBarScannerActivity.class);
        // 64 is the ZBar QR code symbol type
        intent.putExtra("SCAN_MODES", new int[]{64});

        String secretKey = Storage.getInstance().getSkeySecret(this);
        // The validator gets the stored count plus two, e.g. a stored 7 gives 9.
        int iterations = Storage.getInstance().getSkeyIterations(this) + 2;

        intent.putExtra("VALIDATOR", new AuthScanValidator(secretKey, iterations));
        intent.putExtra("TEXT", getResources().getString(R.string.wearable_scan_text));

        authenticationWarning = AuthApplication.getInstance().getAuthenticationWarning();
        if (authenticationWarning != null) {
            intent.putExtra("EA_MESSAGE", authenticationWarning.getMessage());
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 is ignored; the bytes carry the warning icon
            // to the scanner screen.
            authenticationWarning.getIcon().compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            intent.putExtra("EA_ICON", byteStream.toByteArray());
        }

        startActivityForResult(intent, ZBAR_QR_SCANNER_REQUEST);
    }

    private void getPassword() {
        Intent pass = new Intent(this, PasswordActivity.class);
        pass.putExtra(PasswordActivity.MODE, PasswordActivity.ASK_FOR_EXISTING_PASSWORD);

        authenticationWarning = AuthApplication.getInstance().getAuthenticationWarning();
        if (authenticationWarning != null) {
            pass.putExtra(PasswordActivity.EA_MESSAGE, authenticationWarning.getMessage());
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            authenticationWarning.getIcon().compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            pass.putExtra(PasswordActivity.EA_ICON, byteStream.toByteArray());
        }

        startActivityForResult(pass, PASSWORD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After unlocking, Bluetooth mode skips the QR scan, and single-factor mode then skips the
        // password too.
        if (requestCode == UNLOCK_REQUEST && resultCode == RESULT_OK) {
            if (Storage.getInstance().isBluetoothAuth(getApplicationContext())) {
                if (Storage.getInstance().getSingleFactorState(getApplicationContext())){
                    completeAuth();
                } else {
                    getPassword();
                }
            } else {
                getQrCode();
            }
        } else if (requestCode == ZBAR_QR_SCANNER_REQUEST && resultCode == RESULT_OK) {
            // A SCAN_RESULT of INVALID restarts the flow with ERROR_WEARABLE_AUTH_NOT_VALID; a
            // missing extra would make equals throw NullPointerException.
            if (data.getStringExtra("SCAN_RESULT").equals("INVALID")) {
                restart();
                show(com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_AUTH_NOT_VALID);
            } else if (Storage.getInstance().getSingleFactorState(getApplicationContext())){
                completeAuth();
            } else {
                getPassword();
            }
        } else if (requestCode == PASSWORD_REQUEST && resultCode == RESULT_OK) {
            password = data.getByteArrayExtra(PasswordActivity.PASSWORD);
            completeAuth();
        }
        // This check is separate from the chain above, so a cancel from any request lands here; a
        // cancelled unlock finishes the activity with RESULT_CANCELED.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            if (requestCode == ZBAR_QR_SCANNER_REQUEST) {
                PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), AuthRequestActivity.this);
                // A cancelled scan ends the wearable session, forces the lock and rejects any
                // pending warning, then starts over at the unlock screen.
                UnlockScreenActivity.forceLock();

                if (AuthApplication.getInstance().getAuthenticationWarning() != null) {
                    AuthApplication.getInstance().rejectAuthenticationRequest();
                }

                restart();
            } else if (requestCode == PASSWORD_REQUEST) {
                // A cancelled password goes back to the unlock screen without restart, so the
                // manager is not re-initialised and the password is not cleared.
                PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), AuthRequestActivity.this);
                if (AuthApplication.getInstance().getAuthenticationWarning() != null) {
                    AuthApplication.getInstance().rejectAuthenticationRequest();
                }
                getUnlock();
            } else {
                finish();
            }
        }
    }

    /**
     * The passphrase is attached only in two-factor mode; in single-factor mode the password field
     * is not read.
     */
    private void completeAuth() {
        boolean singleFactorState = Storage.getInstance().getSingleFactorState(getApplicationContext());
        Class1Device dev = new Class1Device(this, Storage.getInstance().getWearableUUID(getApplicationContext()), singleFactorState);
        AuthProcessParams ap = AuthApplication.authenticate(dev);
        if (!singleFactorState) {
            ap.setPassphrase(password);
        }
        ap.setProgressCallback(progress);
        ap.start();
    }

    @Override
    public void onMsgReceived(WearableMessage msg) {

    }

    @Override
    public void onMsgNotReceived(Crypto.MessageType msgType, com.jaltarix.passwear.sdk.Error err) {
        restart();
        show(err);
    }
}
