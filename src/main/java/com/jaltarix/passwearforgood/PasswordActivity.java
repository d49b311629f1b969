/*
 * Password prompt started for a result. The caller's MODE extra picks enroll, authenticate or
 * change, and the activity returns the typed passwords as byte arrays under PASSWORD and
 * OLD_PASSWORD. configureUi runs on every resume: it maps the MODE string to Mode, hides the
 * fields that mode does not use, attaches the completion listener to the last field, and shows the
 * optional warning text and icon from the intent. onGoClicked returns RESULT_OK only once the two
 * new entries match in enroll and change modes. Cancel returns RESULT_CANCELED.
 */
package com.jaltarix.passwearforgood;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PasswordActivity extends JaltarixActivity {

    /**
     * The value under this key must be one of the three ASK_FOR_ constants; a missing or other
     * value gives Mode.INVALID.
     */
    public static final String MODE = "mode";
    public static final String EA_MESSAGE = "ea-warning";
    public static final String EA_ICON = "ea-icon";
    public static final String OLD_PASSWORD = "old-password";
    public static final String PASSWORD = "password";
    public static final String ASK_FOR_NEW_PASSWORD = "ask-for-new-password";
    public static final String ASK_FOR_CHANGE_PASSWORD = "ask-for-change-password";
    public static final String ASK_FOR_EXISTING_PASSWORD = "ask-for-existing-password";
    private static final String TAG = "PasswordActivity";

    private Mode mode;

    private TextView statusLabel;
    private TextView oldPassword;
    private TextView newPassword1;
    private TextView newPassword2;
    private TextView warningField;
    private ImageView warningIconView;

    private Button cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getpass);

        statusLabel = (TextView) findViewById(R.id.provStatusLabel);
        oldPassword = (TextView) findViewById(R.id.provAuthPassBox);
        newPassword1 = (TextView) findViewById(R.id.provSetPassBox);
        newPassword2 = (TextView) findViewById(R.id.provSetPass2Box);
        cancelBtn = (Button) findViewById(R.id.pwdCancelBtn);
        warningField = (TextView) findViewById(R.id.easyAuthWarning);
        warningIconView = (ImageView) findViewById(R.id.easyAuthIcon);
    }

    @Override
    protected void onResume() {
        super.onResume();

        configureUi();
    }

    /**
     * INVALID is the fallback for a missing or unknown MODE. All fields then stay visible, no
     * completion listener is attached, and Go returns RESULT_OK with no password extra.
     */
    enum Mode {
        INVALID, ENROLL, AUTHENTICATE, CHANGE
    }

    private void configureUi() {

        Intent intent = getIntent();
        // Reset on every call, because configureUi runs on each resume and rereads the intent.
        mode = Mode.INVALID;
        String modeStr = intent.getStringExtra(MODE);
        // The constant sits on the left so that a null modeStr compares false instead of throwing.
        if(ASK_FOR_CHANGE_PASSWORD.equals(modeStr)) {
            mode = Mode.CHANGE;
        } else if (ASK_FOR_EXISTING_PASSWORD.equals(modeStr)) {
            mode = Mode.AUTHENTICATE;
        } else if (ASK_FOR_NEW_PASSWORD.equals(modeStr)) {
            mode = Mode.ENROLL;
        }

        switch (mode) {
            case ENROLL:
                statusLabel.setText(R.string.ask_new_password);
                oldPassword.setVisibility(View.GONE);
                // Enroll shows only the two new-password boxes and hides cancel; submitting from
                // the second box goes through completionListener.
                newPassword2.setOnEditorActionListener(completionListener);
                cancelBtn.setVisibility(View.GONE);
                break;
            case AUTHENTICATE:
                statusLabel.setText(R.string.auth_password);
                oldPassword.setOnEditorActionListener(completionListener);
                newPassword1.setVisibility(View.GONE);
                newPassword2.setVisibility(View.GONE);
                break;
            case CHANGE:
                statusLabel.setText(R.string.change_password);
                // Change keeps all three boxes visible. The old-password box's keyboard action
                // moves to the next field, and only the second new box submits.
                oldPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                newPassword2.setOnEditorActionListener(completionListener);
                break;
            case INVALID:
                // noop
        }

        // A missing extra gives null, which leaves the warning text empty.
        warningField.setText(getIntent().getStringExtra(EA_MESSAGE));
        byte[] iconBytes = getIntent().getByteArrayExtra(EA_ICON);
        if (iconBytes != null) {
            // decodeByteArray returns null for bytes it cannot decode, which clears the icon just
            // as the no-icon branch does.
            Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            warningIconView.setImageBitmap(icon);
        } else {
            warningIconView.setImageBitmap(null);
        }

    }

    TextView.OnEditorActionListener completionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the GO action submits. Other actions return false, so the keyboard's default
            // handling still runs.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                onGoClicked(v);
                handled = true;
            }
            return handled;
        }
    };

    private void notify(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    public void onCancelClicked(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void onGoClicked(View v) {
        Intent result = new Intent();
        String newPassword = newPassword1.getText().toString();
        String newPasswordOther = newPassword2.getText().toString();
        String existingPassword = oldPassword.getText().toString();

        // The match check applies only to enroll and change. For example, "abc" against "abd"
        // shows a toast and keeps the activity open with the fields unchanged.
        if ((mode == Mode.ENROLL || mode == Mode.CHANGE)
                && !newPassword.equals(newPasswordOther)) {
            notify(R.string.passwords_do_not_match);
        } else {
            switch (mode) {
                case ENROLL:
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    result.putExtra(PASSWORD, newPassword.getBytes());
                    break;

                case AUTHENTICATE:
                    result.putExtra(PASSWORD, existingPassword.getBytes());
                    break;

                case CHANGE:
                    result.putExtra(PASSWORD, newPassword.getBytes());
                    // Change returns both the new and the existing password so the caller can
                    // verify the old one.
                    result.putExtra(OLD_PASSWORD, existingPassword.getBytes());
                    break;

                case INVALID:
                    break;
            }

            // INVALID also reaches here, returning RESULT_OK with an empty result intent.
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
