/*
 * Walkthrough screen for setting a password. On each resume it reads the stored handhold step and
 * shows the label and picture for step 1 or step 2; any other step leaves the layout as inflated.
 * The back key is swallowed, so Go, which returns RESULT_OK, is the only way out.
 */
package com.jaltarix.passwearforgood;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltarix.passwear.sdk.Storage;

public class PasswordHandholdActivity extends JaltarixActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_handhold);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Storage is read again in the else-if, so both checks see the value stored at resume
        // time.
        if(Storage.getInstance().getPasswordHandholdStep(getApplicationContext()) == 1){
            TextView step = (TextView) findViewById(R.id.stepNumber);
            step.setText(R.string.step_1);

            ImageView img = (ImageView) findViewById(R.id.stepsImg);
            img.setImageResource(R.drawable.steps_1_1);

        } else if (Storage.getInstance().getPasswordHandholdStep(getApplicationContext()) == 2){
            TextView step = (TextView) findViewById(R.id.stepNumber);
            step.setText(R.string.step_2);

            ImageView img = (ImageView) findViewById(R.id.stepsImg);
            img.setImageResource(R.drawable.steps_2_2);
        }
    }

    public void onGoClicked(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    // This activity is not cancelable (all we have is the Go button)
    @Override
    public void onBackPressed() {
    }
}
