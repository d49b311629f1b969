/*
 * Shows a guide step image chosen from the stored licence and single factor state. When the go
 * button is pressed, it returns RESULT_OK to its caller and closes. Wearable messages are used
 * only to report an error and make the button usable again.
 */
package com.jaltarix.passwearforgood;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

/**
 * @brief Guide screen shown before licence scanning.
 */
public class LicenceHandholdActivity extends JaltarixActivity implements WearableMsgSubscriber {

    private ProgressDialog pebbleDialog;

    Button goBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout and image are set on every resume. An expired licence with a stored wearable
        // UUID takes precedence over the single factor state when the image is picked.
        setContentView(R.layout.activity_licencehandhold);
        goBtn = (Button) findViewById(R.id.goButton);

        // for re-enrollment
        if(Storage.getInstance().isLicenceExpired(getApplicationContext()) && Storage.getInstance().getWearableUUID(getApplicationContext()) != null) {
            ((ImageView)findViewById(R.id.stepsImg)).setImageResource(R.drawable.steps_1_1);
        }
        else if(Storage.getInstance().getSingleFactorState(getApplicationContext())) {
            ((ImageView)findViewById(R.id.stepsImg)).setImageResource(R.drawable.steps_1_2);
        }
        else {
            ((ImageView)findViewById(R.id.stepsImg)).setImageResource(R.drawable.steps_1_3);
        }
    }

    /**
     * Callback called when the go button is pressed.
     *
     * @param v
     */
    public void onGoClicked(View v) {
        // Stays disabled until onMsgNotReceived enables it again.
        goBtn.setClickable(false);

        pebbleDialog = ProgressDialog.show(this,
                getText(R.string.enroll_in_progress_title),
                getText(R.string.enroll_in_progress_message_scanner),
                true);

        // The dialog is left open here and is dismissed in onDestroy after finish().
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onMsgReceived(WearableMessage msg) {
    }

    @Override
    public void onMsgNotReceived(Crypto.MessageType msgType, com.jaltarix.passwear.sdk.Error error) {
        goBtn.setClickable(true);
        show(error);
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(pebbleDialog != null) {
            pebbleDialog.dismiss();
        }
    }


}
