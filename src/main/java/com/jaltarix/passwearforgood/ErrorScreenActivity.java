/*
 * Displays the title, message and recovery texts that ErrorHandler puts in the launching intent,
 * and is left through a continue button.
 */
package com.jaltarix.passwearforgood;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * @brief Error screen showing the error, its message and a recovery hint.
 */
public class ErrorScreenActivity extends JaltarixActivity {

    /**
     * Extra keys shared with ErrorHandler; onResume fills the views from their values.
     */
    public static final String ERROR_TEXT = "ERROR_TEXT";
    public static final String MSG_TEXT = "MSG_TEXT";
    public static final String RECOVERY_TEXT = "RECOVERY_TEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The texts are set from the launching intent on every resume, so they are set again
        // whenever the screen returns to the foreground.
        TextView errorView = (TextView) findViewById(R.id.error);
        TextView msgView = (TextView) findViewById(R.id.msg);
        TextView recoveryView = (TextView) findViewById(R.id.recovery);
        errorView.setText(getIntent().getStringExtra(ERROR_TEXT));
        msgView.setText(getIntent().getStringExtra(MSG_TEXT));
        recoveryView.setText(getIntent().getStringExtra(RECOVERY_TEXT));
    }

    /**
     * Callback called when continue button pressed.
     *
     * @param view
     */
    public void onContinueClicked(View view) {
        UnlockScreenActivity.forceLock();
        finish();
    }

}
