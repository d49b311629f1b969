/*
 * Lock screen shown while GD authorization runs. On each resume it picks one of three layouts: an
 * error screen when the auth application reports a warning, a loader when no skey secret is stored
 * or only a temporary unlock is in effect, and otherwise the lock screen proper. The first resume
 * asks GD to authorize. A later resume finishes the activity if authorization is still in
 * progress. Destroying the screen or pressing lock sets the idle lock.
 */
package com.jaltarix.passwearforgood;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.daf.app.AuthenticationWarning;
import com.solmetro.gd.GDAndroid;
import com.jaltarix.passwear.sdk.Storage;

public class LockScreenActivity extends JaltarixActivity {

    ImageView lockedImg;
    TextView lockInstructionsTxt;
    TextView unlockedState;
    /**
     * Set after the first authorize request so that later resumes never request it again and only
     * check whether auth is still in progress.
     */
    private boolean _authorizeCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate the PebbleMessageHandler early so it registers its data receiver
        PebbleMessageHandler.getInstance(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        AuthenticationWarning warning = AuthApplication.getInstance().getAuthenticationWarning();

        if (warning != null) {
            // Easy Auth has reported a warning
            setContentView(R.layout.activity_error_screen);
            TextView title = (TextView) findViewById(R.id.error);
            TextView msg = (TextView) findViewById(R.id.msg);
            TextView recovery = (TextView) findViewById(R.id.recovery);
            Button button = (Button) findViewById(R.id.button);
            title.setText("Action not supported");
            msg.setText("PassWear does not support this operation");
            recovery.setText("");
            button.setText("Cancel");
        } else {
            // Either condition shows the loader, for example a stored secret combined with a
            // temporary unlock.
            if (Storage.getInstance().getSkeySecret(getApplicationContext()) == null ||
                    Storage.getInstance().isTemporaryUnlock(getApplicationContext())) {
                setContentView(R.layout.activity_lock_screen_loader);

            } else {
                setContentView(R.layout.activity_lock_screen);

                lockInstructionsTxt = (TextView) findViewById(R.id.lockInstructionsTxt);
                lockInstructionsTxt.setText(R.string.lock_screen_info);

                lockedImg = (ImageView) findViewById(R.id.lockedImg);
                lockedImg.setVisibility(View.GONE);

                unlockedState = (TextView) findViewById(R.id.unlockedState);
                unlockedState.setVisibility(View.GONE);
            }

            // The authorize call is skipped entirely while a warning is present, because that
            // branch never reaches here.
            if (!_authorizeCalled) {
                GDAndroid.getInstance().authorize(null);
                _authorizeCalled = true;
            } else if (AuthApplication.getInstance().isAuthInProgress()) {
                finish();
            }
        }
    }

    public void onLockBtnClicked(View v) {
        AuthApplication.getInstance().setIdleLock();
    }

    public void onSettingsClicked(View v) {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    public void onContinueClicked(View view) {
        AuthenticationWarning warning = AuthApplication.getInstance().getAuthenticationWarning();
        if (warning != null) {
            // With a warning present, the whole app is closed: finishAffinity finishes this task's
            // activities and System.exit ends the process. Without a warning the click does
            // nothing.
            finishAffinity();
            System.exit(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The idle lock is set on every destroy, not only when the lock button is pressed.
        AuthApplication.getInstance().setIdleLock();
    }
}
