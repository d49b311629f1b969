/*
 * Runs a lock screen that unlocks through a handshake with a wearable. It opens the wearable app,
 * answers its OPEN message with either an auth request or an RPRV request, and finishes with
 * RESULT_OK once a valid AUTH message arrives. When the licence has expired, it sends the user
 * through a handhold activity and a QR scanner instead, and the scan result is passed to
 * HttpUtils. The static wasPaused flag decides whether a resume starts unlocking on its own, and a
 * non-null pebbleDialog keeps that automatic start from running twice.
 */
package com.jaltarix.passwearforgood;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.Utils;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

public class UnlockScreenActivity extends JaltarixActivity implements
		WearableMsgSubscriber {

	Button unlockBtn;

	ImageView unlockedImg;
	TextView lockInstructionsTxt;
	TextView lockedState;
	/**
	 * A non-null value means a handshake is waiting. It is cleared on failure, on licence
	 * activation and on destroy.
	 */
	private ProgressDialog pebbleDialog;

	/**
	 * These request codes tell the handhold result apart from the scanner result in
	 * onActivityResult.
	 */
	private static int LICENCE_REQUEST = 8;
	private static int LICENCE_SCAN = 9;

	/**
	 * Being static, the flag outlives each activity instance. It starts true so that the first
	 * resume can auto-unlock.
	 */
	private static volatile boolean wasPaused = true;
	/**
	 * Blocks a second launch of the licence flow. Only a scan result other than "INVALID" clears
	 * it.
	 */
	public static volatile boolean licenseInProgress = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// During a temporary unlock only the loader layout is shown, and no views or unlock
		// attempt are set up.
		if (Storage.getInstance().isTemporaryUnlock(getApplicationContext())) {
			setContentView(R.layout.activity_lock_screen_loader);
		} else {
			setContentView(R.layout.activity_lock_screen);
			unlockBtn = (Button) findViewById(R.id.lockBtn);
			lockInstructionsTxt = (TextView) findViewById(R.id.lockInstructionsTxt);
			lockInstructionsTxt.setText(R.string.unlock_screen_info);
			unlockedImg = (ImageView) findViewById(R.id.unlockedImg);
			unlockedImg.setVisibility(View.GONE);
			lockedState = (TextView) findViewById(R.id.lockedState);
			lockedState.setVisibility(View.GONE);

			// Auto-unlock needs a pause since the last attempt, a connected wearable and the
			// setting turned on. Clearing wasPaused first stops a later resume without a pause
			// from trying again.
			if (wasPaused
					&& PfgWearableManager.getInstance().getWearable()
							.isConnected(getApplicationContext())
					&& Environment.SINGLETON.isAutoUnlock()) {
				wasPaused = false;
				onLockBtnClicked(null);
			} else {
				// Even without auto-unlock, a pending authentication warning still starts the
				// unlock path.
				if (AuthApplication.getInstance().getAuthenticationWarning() != null) {
					onLockBtnClicked(null);
				}
			}
		}
	}

	/**
	 * Authenticate with the user AND/OR initiate the activation with the
	 * license server
	 */
	public void onLockBtnClicked(final View v) {

		// pebble dialog as progress dialog in case message from wearable is not received, or app to open etc
		// should not be called twice
		if (pebbleDialog == null || v != null) {

			// Calls with a null view (from onResume) are skipped while a dialog exists, but a real
			// button press always passes.
			if (!Storage.getInstance()
					.isLicenceExpired(getApplicationContext())) {

				// Any type except "QR" turns Bluetooth on, and only "BC" turns confirm on. For
				// example, "BT" gives Bluetooth on and confirm off.
				String authType = Storage.getInstance().getUpdatedAuthType(getApplicationContext());
				Storage.getInstance().setBluetoothAuth(getApplicationContext(), !authType.equals("QR"));
				Storage.getInstance().setConfirmAuth(getApplicationContext(), authType.equals("BC"));

				pebbleDialog = ProgressDialog.show(this, getText(R.string.authenticate_in_progress_title),
						getText(R.string.authenticate_in_progress_open_wearable_message), true);
				// With this activity as subscriber, the wearable answers through onMsgReceived or
				// onMsgNotReceived.
				PfgWearableManager.getInstance().getWearable().startWearableApp(getApplicationContext(), this);

			} else {

				if (!licenseInProgress) {
					licenseInProgress = true;
					final Intent intent = new Intent(this, LicenceHandholdActivity.class);
					startActivityForResult(intent, LICENCE_REQUEST);

					// Show error/notification message if any
					com.jaltarix.passwear.sdk.Error error = com.jaltarix.passwear.sdk.Error.fromCode(Storage.getInstance()
							.getLicenceExpirationCode(getApplicationContext()));

					// The expiration code is shown as an error after the handhold activity has
					// been launched.
					show(error);
				}
			}
		}
	}

	public void onSettingsClicked(final View v) {
		final Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == LICENCE_REQUEST && resultCode == RESULT_OK) {
			showScanner();
		} else if (requestCode == LICENCE_SCAN && resultCode == RESULT_OK) {
			String scanResult = data.getStringExtra("SCAN_RESULT");
			// An "INVALID" result reopens the scanner. Any other result ends the licence flow and
			// is handed to HttpUtils.
			if (scanResult.equals("INVALID")) {
				showScanner();
				show(com.jaltarix.passwear.sdk.Error.ERROR_LICENSE_INVALID_TOKEN);
			} else {
				licenseInProgress = false;
				if (pebbleDialog != null) { // pebble dialog still here
					pebbleDialog.dismiss();
					pebbleDialog = null;
				}
				HttpUtils.dealWithUserActivationToken(this, data);
			}
		} else if (resultCode == RESULT_CANCELED) { // try again
			// A cancelled result from either request code restarts the handhold activity.
			final Intent intent = new Intent(this, LicenceHandholdActivity.class);
			startActivityForResult(intent, LICENCE_REQUEST);
		}
	}

	private void showScanner() {
		Intent intent = new Intent(this, ZBarScannerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// 64: QR code symbology
		intent.putExtra("SCAN_MODES",
				new int[] { 64 });
		// The scanner is given a validator that checks the scanned JSON for the required keys.
		intent.putExtra("VALIDATOR",
				new UserActivationTokenValidator());
		intent.putExtra("TEXT", getResources().getString(
				R.string.license_scan_text));
		startActivityForResult(intent, LICENCE_SCAN);
	}

	@Override
	public void onBackPressed() {
		// The task is sent to the background instead of being finished, so the back key does not
		// dismiss the lock.
		moveTaskToBack(true);
	}

	private AuthType getAuthType() {
		// This reverses the mapping in onLockBtnClicked: Bluetooth with confirm gives BC,
		// Bluetooth alone gives BT, and anything else gives QR.
		return Storage.getInstance().isBluetoothAuth(getApplicationContext()) ?
				(Storage.getInstance().isConfirmAuth(getApplicationContext()) ? AuthType.BC : AuthType.BT)
				: AuthType.QR;
	}
	
	@Override
	public void onMsgReceived(final WearableMessage msg) {
		if (msg.getType() == Crypto.MessageType.OPEN) {
			HttpUtils.checkLicenseServerStatus(getApplicationContext());
			
			// decide whether to roll over or reply with authenticator
			int iterations = Storage.getInstance().getSkeyIterations(this);
			
			// Only a count strictly above the threshold sends auth straight away. With a threshold
			// of 10, a count of 11 sends auth, while 10 sends RPRV, and a valid RPRV reply then
			// leads to auth.
			if (iterations > Environment.SINGLETON.getSkeyRolloverThreshold()) {
				PfgWearableManager.getInstance().getWearable().sendAuthMsg(getApplicationContext(), this, getAuthType());
			} else {
				PfgWearableManager.getInstance().getWearable().sendRprvMsg(getApplicationContext(), this);
			}
		} else if (msg.getType() == Crypto.MessageType.AUTH) {
			if (Utils.isValid(msg, getApplicationContext())) {
				// A valid AUTH message ends the activity with RESULT_OK for the caller.
				setResult(RESULT_OK);
				finish();
			} else {
				// A failed check takes the same path as a reply that never arrived.
				onMsgNotReceived(Crypto.MessageType.AUTH, com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_VERIFY_FAILED);
			}
		} else if (msg.getType() == Crypto.MessageType.RPRV) {
			if (Utils.isValid(msg, getApplicationContext())) {
				PfgWearableManager.getInstance().getWearable().sendAuthMsg(getApplicationContext(), this, getAuthType());
			} else {
				onMsgNotReceived(Crypto.MessageType.RPRV, com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_VERIFY_FAILED);
			}
		}
	}

	@Override
	public void onMsgNotReceived(final Crypto.MessageType msgType, final com.jaltarix.passwear.sdk.Error error) {
		// The dialog is cleared too, so that the next resume may start unlocking again.
		if (pebbleDialog != null) {
			pebbleDialog.dismiss();
			pebbleDialog = null;
		}
		show(error);
		
		// In case of confirmation-based authentication, let the wearable know we are done...
		if (Storage.getInstance().isConfirmAuth(getApplicationContext()) && msgType == Crypto.MessageType.AUTH) {
			// The done message goes out only in confirm mode and only after an AUTH failure.
			PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (pebbleDialog != null) {
			pebbleDialog.dismiss();
			pebbleDialog = null;
		}
		// A new instance will not auto-unlock until a pause has happened.
		wasPaused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		wasPaused = true;
	}

	public static void forceLock() {
		// The next resume shows the lock screen without unlocking on its own.
		wasPaused = false;
	}

}
