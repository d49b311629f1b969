package com.jaltarix.passwearforgood;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

/**
 * This is the {@link Activity} for the QR Handhold {@link ProvisioningActivity.Stage} of enrollment, in which
 * the user will be instructed to connect the GoodDev to the Wearable and start the JALTARIX app on the Wearable.<br/>
 *
 */
public class QRHandholdActivity extends JaltarixActivity implements WearableMsgSubscriber {
	
	/**
	 * Extra key under which the GUID is returned to ProvisioningActivity.
	 */
	public static final String WEARABLE_UUID = "WEARABLE_UUID";
	private static final String tag = "PFG.QRHHActivity";
	Button goBtn;
	private ProgressDialog pebbleDialog;
	private String wearableUUID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrhandhold);
		goBtn = (Button)findViewById(R.id.goButton);
		checkCamera();
	}
	
	/**
	 * Check the camera, and if it's missing, make the continue button show an error instead
	 */
	private void checkCamera() {
	    // Without a camera the button only repeats the error, so the QR scan stage can't be
	    // reached.
	    if(!getPackageManager().
	            hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	    	goBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					show(com.jaltarix.passwear.sdk.Error.ERROR_HANDHELD_CAMERA_MISSING);
				}
			});
			this.show(com.jaltarix.passwear.sdk.Error.ERROR_HANDHELD_CAMERA_MISSING);
	    }
	}
	
	/**
	 * Sets the image for the QR handhold activity based on whether 1FA or 2FA is enabled
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Step 1 picks its image by factor mode; in other steps only single-factor mode changes
		// the image.
		if(Storage.getInstance().getQRHandholdStep(getApplicationContext()) == 1) {
			((TextView)findViewById(R.id.stepNumber)).setText(R.string.step_1);
			if(Storage.getInstance().getSingleFactorState(getApplicationContext())) {
				((ImageView)findViewById(R.id.stepsImg)).setImageResource(R.drawable.steps_1_1);
			} else {
				((ImageView)findViewById(R.id.stepsImg)).setImageResource(R.drawable.steps_1_2);
			}
		} 
		else {
			if(Storage.getInstance().getSingleFactorState(getApplicationContext())) {
				((ImageView)findViewById(R.id.stepsImg)).setImageResource(R.drawable.steps_2_2);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (pebbleDialog!=null) {
			pebbleDialog.dismiss();
		}
	}
	
	/**
	 * Called when the QR Handhold button is pressed. Shows a progress dialog
	 * and starts the Wearable app.
	 */
	public void onGoClicked(View v) {
		// Disabled so repeated taps don't start the wearable app several times; re-enabled when a
		// message fails.
		goBtn.setClickable(false);
		pebbleDialog = ProgressDialog.show(
				this,            
				getText(R.string.authenticate_in_progress_title),
				getText(R.string.authenticate_in_progress_open_wearable_message),
				true);
		
		PfgWearableManager.getInstance().getWearable().startWearableApp(getApplicationContext(), this);
		
	}

	/**
	 * On an OPEN message, remembers the wearable GUID and sends a PROV message with the
	 * chosen authentication type. On the PROV reply, returns the GUID and finishes.
	 */
	@Override
	public void onMsgReceived(WearableMessage msg) {
		
		if (msg.getType() == Crypto.MessageType.OPEN) {
			wearableUUID = msg.getGuid();

			AuthType authType;
			// Confirm auth only matters with Bluetooth auth; without Bluetooth QR is always used.
			if(Storage.getInstance().isBluetoothAuth(this)) {
				if(Storage.getInstance().isConfirmAuth(this)) {
					authType = AuthType.BC;
				} else {
					authType = AuthType.BT;
				}
			} else {
				authType = AuthType.QR;
			}
			PfgWearableManager.getInstance().getWearable().sendProvMsg(getApplicationContext(), this, authType);

		} else if(msg.getType() == Crypto.MessageType.PROV) {
			Intent intent = new Intent();
			intent.putExtra(WEARABLE_UUID, wearableUUID);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onMsgNotReceived(Crypto.MessageType msgType, com.jaltarix.passwear.sdk.Error error) {
		goBtn.setClickable(true);
		if (pebbleDialog!=null) {
			pebbleDialog.dismiss();
		}
		this.show(error);
	}
	
	@Override
	public void onBackPressed() {
		// disable going back to activity
	}
}
