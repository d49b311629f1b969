/*
 * Settings screen with three buttons: change password, return and reset. The layout is set again
 * on each resume, and the change-password button is then hidden when the app is not unlocked or
 * single-factor mode is on. Return forces the lock screen, and reset asks for confirmation first.
 */
package com.jaltarix.passwearforgood;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaltarix.passwear.sdk.Storage;

/**
 * {@link Activity} for the app settings: changing the password and resetting the device.
 *
 */
public class SettingsActivity extends JaltarixActivity {

	Button changePassBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Setting the layout on every resume brings back a fresh, visible button, so the hide
		// check below runs on each resume.
		setContentView(R.layout.activity_settings);
		
		if(!AuthApplication.getInstance().isUnlocked() || Storage.getInstance().getSingleFactorState(getApplicationContext())) {
			changePassBtn = (Button)findViewById(R.id.changePass);
			changePassBtn.setVisibility(View.GONE);
		}

	}
	
	public void onChangePassClicked(View v) {
		startActivity(new Intent(this, ChangePasswordActivity.class));
	}
	
	public void onReturnClicked(View v) {
		// The app is locked before this screen closes, so leaving settings always goes through the
		// unlock screen.
		UnlockScreenActivity.forceLock();
		finish();
	}
	
	public void onResetClicked(View v) {
		new AlertDialog.Builder(this)
	        .setTitle(R.string.title_reset_confirmation)
	        .setMessage(R.string.msg_reset_confirmation)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        	@Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	        		// Runs only after the user confirms; "no" has a null listener, so the dialog
	        		// just closes and nothing is reset.
	        		Actions.resetDevice(getApplicationContext());
					finish();
                }})
	        .setNegativeButton(android.R.string.no, null).show();
	}
}
