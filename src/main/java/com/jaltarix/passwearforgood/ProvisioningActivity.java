package com.jaltarix.passwearforgood;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.solmetro.daf.app.EnrollProcessParams;
import com.solmetro.daf.app.ProgressCallback;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Storage;
import com.jaltarix.passwear.sdk.Utils;
import com.jaltarix.passwear.sdk.WearableMsgSubscriber;

/**
 * The {@link Activity} for the provisioning stage of the authentication app.
 * 
 * This {@link Activity} manages the provisioning "wizard", and actually starts
 * the DAF enrollment process.
 *
 */
public class ProvisioningActivity extends JaltarixActivity implements WearableMsgSubscriber {
	
	/**
	 * Enumeration of the easy to define stages of provisioning.
	 * 
	 * Every stage of provisioning has an ID ({@link Stage#getCode()}), which is used as the request
	 * ID for {@link Activity#onActivityResult(int, int, Intent)}, a {@link Class} associated with it
	 * ({@link Stage#getActivityClass()}), and a method ({@link #startActivity(Activity)}) for starting
	 * that {@link Activity} for the stage.
	 *
	 */
	public enum Stage {
		/**
		 * Codes 2 to 7 double as request codes for onActivityResult, so each must stay unique and
		 * distinct from any other request code this activity uses.
		 */
		PASSWORD_REQUEST(2,PasswordActivity.class),
		PASSWORD_HANDHOLD(3,PasswordHandholdActivity.class),
		QR_HANDHOLD(4,QRHandholdActivity.class),
		/**
		 * Both scanner stages use the same activity class, so only the request code tells their
		 * results apart.
		 */
		ZBAR_QR_SCANNER_REQUEST(5,ZBarScannerActivity.class),
		LICENCE_HANDHOLD(6, LicenceHandholdActivity.class),
		ZBAR_LICENCE_SCANNER_REQUEST(7, ZBarScannerActivity.class);
		
		/**
		 * The ID of an {@link Activity}.
		 */
		private final int code;
		
		/**
		 * The {@link Class} of the {@link Activity}.
		 */
		private final Class<? extends Activity> activityClass;
		
		private Stage(int code, Class<? extends Activity> activityClass) {
			this.code = code;
			this.activityClass = activityClass;
		}
		
		/**
		 * @return ID of the stage.
		 */
		public int getCode() {
			return code;
		}
		
		/**
		 * @return class associated with this stage.
		 */
		public Class<? extends Activity> getActivityClass() {
			return activityClass;
		}
		
		/**
		 * Starts the activity for the stage, and saves the stage to be resumed later.
		 * @param parent The {@link Activity} to call {@link Activity#startActivityForResult(Intent, int)} on.
		 */
		public void startActivity(Activity parent) {
			// The stage is persisted before launching, so an error callback or a later onCreate
			// resumes from this stage.
			PfgStorage.getInstance().setProvisioningStage(parent.getApplicationContext(), this);
			Intent intent = new Intent(parent, getActivityClass());
			// SINGLE_TOP keeps a repeated launch of the same stage from stacking a second copy on
			// top of itself.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Make additional settings depending on what stage we're at
			switch (this) {
			case PASSWORD_REQUEST:
				intent.putExtra(PasswordActivity.MODE, PasswordActivity.ASK_FOR_NEW_PASSWORD);
				break;
			case ZBAR_QR_SCANNER_REQUEST:
				// 64 is the QR code symbol type
				intent.putExtra("SCAN_MODES", new int[]{64});
				// The wearable scan hides its cancel button; the licence scan leaves it shown, and
				// its cancel goes back to the licence handhold.
				intent.putExtra("SHOW_CANCEL", false);
				intent.putExtra("VALIDATOR", new ProvScanValidator());
				intent.putExtra("TEXT", parent.getResources().getString(R.string.wearable_scan_text));
				break;
			case ZBAR_LICENCE_SCANNER_REQUEST:
				intent.putExtra("SCAN_MODES", new int[]{64});
				intent.putExtra("VALIDATOR", new UserActivationTokenValidator());
				intent.putExtra("TEXT", parent.getResources().getString(R.string.license_scan_text));
				break;
			default:
				break;
			}
			parent.startActivityForResult(intent, getCode());		
		}
	}
	
	/** Whether the wearable app has already been opened during this provisioning run */
	private static boolean wasOpened = false;
	
	/**
	 * Progress indicator shown while waiting for the wearable.
	 */
	private ProgressDialog pebbleDialog;
	
	/**
	 * GUID of this wearable.
	 */
	private String wearableUUID;
	
	/**
	 * Callback for DAF operations.
	 * 
	 * Dismisses the progress dialog; on error, restarts the saved provisioning stage.
	 */
	private ProgressCallback progress = new ProgressCallback() {

		ProgressDialog dialog;
		
		@Override
		public void onStart() {
			dialog = ProgressDialog.show(ProvisioningActivity.this,
					getText(R.string.enroll_in_progress_title),
					getText(R.string.enroll_in_progress_message),
					true);
		}

		@Override
		public void onSuccess() {
			dialog.dismiss();
			// Clearing these static flags lets the next provisioning run start fresh, since
			// statics outlive this activity.
			ProvisioningActivity.provisioningActive = false;
			singleFactorSwitched = false;
			wasOpened = false;
			
			// After enrollment, the saved stage points at the licence handhold, so a later resume
			// starts there.
			PfgStorage.getInstance().setProvisioningStage(getApplicationContext(), Stage.LICENCE_HANDHOLD);
			Storage.getInstance().setPasswordHandholdStep(getApplicationContext(), 3);
			Storage.getInstance().setQRHandholdStep(getApplicationContext(), 2);
			UnlockScreenActivity.forceLock();
			PfgWearableManager.getInstance().getHandler(getApplicationContext()).endSubscription();
			PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), ProvisioningActivity.this);
			finish();
		}

		@Override
		public void onError(Exception e) {
			dialog.dismiss();
			
			PfgWearableManager.getInstance().getWearable().sendDoneMsg(getApplicationContext(), ProvisioningActivity.this);
			Log.e(TAG, "Error in daf operation", e);
			
			// The saved stage is restarted, once.
			PfgStorage.getInstance().getProvisioningStage(getApplicationContext()).startActivity(ProvisioningActivity.this);
		}	
	};
	
	/**
	 * Remembers the password previously entered by the user.
	 */
	private static byte[] password;

	/**
	 * Static so the single-factor toggle below is applied only once per run even if onCreateLogic
	 * is re-entered.
	 */
	public static boolean singleFactorSwitched = false;
	
	/** When set, the next OPEN message is consumed without further action */
	public static boolean needWearableOpenOnly = false;
	
	/**
	 * Set while waiting for an OPEN message that supplies the wearable GUID to finish enrollment.
	 */
	private boolean needWearableUUIDAgain = false;
	
	/** has provisioning wizard in progress*/
	public static boolean provisioningActive = false;

	/**
	 * The {@link #onCreate(Bundle)} method just sets the correct XML file. All the logic is in
	 * {@link #onCreateLogic()}.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_lock_screen_loader);
		onCreateLogic();
	}
	
	/** Shown when no wearable is connected; offers a retry */
	private AlertDialog noWearableDialog;
	
	private void onCreateLogic() {
		provisioningActive = true;
		
		// On a temporary unlock the wearable app is started again; otherwise resume the saved stage
		if (!wasOpened && Storage.getInstance().isTemporaryUnlock(getApplicationContext())) {				
			if (PfgWearableManager.getInstance().getWearable().isConnected(getApplicationContext())) {
				if (noWearableDialog != null) {
					noWearableDialog.dismiss();
				}
				PfgWearableManager.getInstance().getWearable().startWearableApp(getApplicationContext(), this);
				
				// This check is required for the case, when we reset and need to switch
				// single factor from on to off or vice versa.
				if (!singleFactorSwitched && Storage.getInstance().isSingleFactorSwitchInProgress(getApplicationContext())) {
					Storage.getInstance().setSingleFactorSwitchInProgress(getApplicationContext(), false);
					
					boolean currentSF = Storage.getInstance().getSingleFactorState(getApplicationContext());
					Storage.getInstance().setSingleFactorState(getApplicationContext(), !currentSF);
					singleFactorSwitched = true;
				}
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.alert_dialog_reset_no_wearable_msg));		
				builder.setPositiveButton(getText(R.string.alert_dialog_retry), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry re-runs the whole check, so a wearable connected meanwhile takes
						// the connected branch.
						onCreateLogic();							
					}
				});
				builder.setCancelable(false);
				noWearableDialog = builder.create();
				noWearableDialog.show();					
			}		
		}
		else {
			PfgStorage.getInstance().getProvisioningStage(getApplicationContext()).startActivity(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// This is the code for when the QRScanner successfully reads a QR code from the Wearable
			if (requestCode == Stage.ZBAR_QR_SCANNER_REQUEST.getCode()) {
				// The scanner returns the literal string "INVALID" for a rejected code; the scan
				// is restarted and an error shown.
				if(data.getStringExtra("SCAN_RESULT").equals("INVALID")) {
					Stage.ZBAR_QR_SCANNER_REQUEST.startActivity(this);
					this.show(com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_PROVISION_NOT_VALID);
				} else {
					// Only the text before the first ':' is kept as the secret; a result without
					// ':' is kept whole.
					String qrCode = data.getStringExtra("SCAN_RESULT").split(":")[0];
					Storage.getInstance().setSkeySecret(getApplicationContext(), qrCode);
					// Iterations are stored one below the provisioning constant.
					Storage.getInstance().setSkeyIterations(getApplicationContext(), Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_PROV_ITERATIONS)-1);
					
					PfgWearableManager.getInstance().getWearable().sendRprvMsg(getApplicationContext(), this);
					pebbleDialog = ProgressDialog.show(
							this,					
							getText(R.string.enroll_in_progress_title),
							getText(R.string.enroll_in_progress_message),
							true);
				}
			}
			// If we received the password back from the PasswordActivity, remember it,
			// and complete the enrollment.
			else if (requestCode == Stage.PASSWORD_REQUEST.getCode()) {
				password = data.getByteArrayExtra(PasswordActivity.PASSWORD);
				completeEnroll();
			}
			// Handhold activities...
			else if (requestCode == Stage.LICENCE_HANDHOLD.getCode()) {
				Stage.ZBAR_LICENCE_SCANNER_REQUEST.startActivity(this);
			}
			else if (requestCode == Stage.ZBAR_LICENCE_SCANNER_REQUEST.getCode()) {
				if (data.getStringExtra("SCAN_RESULT").equals("INVALID")) {
					Stage.LICENCE_HANDHOLD.startActivity(this);
					this.show(com.jaltarix.passwear.sdk.Error.ERROR_LICENSE_INVALID_TOKEN);
				}
				else {
					HttpUtils.dealWithUserActivationToken(this, data);
					HttpUtils.checkLicenseServerStatus(getApplicationContext());
				}
			}
			else if (requestCode == Stage.QR_HANDHOLD.getCode()) {
				wearableUUID = data.getStringExtra(QRHandholdActivity.WEARABLE_UUID);				

				Stage.ZBAR_QR_SCANNER_REQUEST.startActivity(this);						
			}
			else if (requestCode == Stage.PASSWORD_HANDHOLD.getCode()) {
				Stage.PASSWORD_REQUEST.startActivity(this);						
			}
		}	
		else if (resultCode == RESULT_CANCELED) { 
			if (requestCode == Stage.ZBAR_LICENCE_SCANNER_REQUEST.getCode()) {
				Stage.LICENCE_HANDHOLD.startActivity(this);
			}
			else if (requestCode == Stage.ZBAR_QR_SCANNER_REQUEST.getCode()) {
				Stage.QR_HANDHOLD.startActivity(this);						
			}
			else if (requestCode == Stage.PASSWORD_REQUEST.getCode()) {
				Stage.PASSWORD_HANDHOLD.startActivity(this);						
			}
			else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	/**
	 * Starts the DAF enrollment, or reopens the wearable app first if its GUID is still unknown.
	 */
	private void completeEnroll() {		
		boolean singleFactor = Storage.getInstance().getSingleFactorState(getApplicationContext());
		// A GUID set by the QR handhold takes precedence over the stored one.
		if (wearableUUID == null) { // fall back to the stored wearable GUID
			wearableUUID = Storage.getInstance().getWearableUUID(getApplicationContext());
		}

		// Without a GUID the wearable app is reopened; its OPEN message resumes this method
		// through needWearableUUIDAgain.
		if (password != null && wearableUUID == null) {
			needWearableUUIDAgain = true;
			PfgWearableManager.getInstance().getWearable().startWearableApp(getApplicationContext(), this);
		}
		else {
			Class1Device dev = new Class1Device(this, wearableUUID, singleFactor);
			
			EnrollProcessParams ep = AuthApplication.enroll(dev);
			// In single-factor mode no passphrase is passed to the enrollment.
			if (!singleFactor) {
				ep.setPassphrase(password);
			}		
			ep.setProgressCallback(progress);
			
			// Store the wearable GUID unless this is a temporary unlock
			if (!Storage.getInstance().isTemporaryUnlock(getApplicationContext())) { 
				Storage.getInstance().setWearableUUID(getApplicationContext(), wearableUUID);
			}
			
			// The temporary-unlock flag is cleared only after it has decided whether the GUID is
			// stored.
			Storage.getInstance().setTemporaryUnlock(getApplicationContext(), false);
			
		    PfgWearableManager.getInstance().saveProvisionedNode(ProvisioningActivity.this);		
			ep.start();
		}
	}

	/**
	 *  Callback for messages received from the wearable.
	 */
	@Override
	public void onMsgReceived(WearableMessage msg) {
		switch (msg.getType()) {
		case OPEN:
			// OPEN handling is ordered: the consume-only flag wins over the pending-GUID flag,
			// which wins over the normal path.
			if (needWearableOpenOnly) {
				needWearableOpenOnly = false;
			}
			else if (needWearableUUIDAgain) {
				needWearableUUIDAgain = false;
				wearableUUID = msg.getGuid();
				completeEnroll();				
			}
			else {
				wasOpened = true;
				String wearableUUIDInMessage = msg.getGuid();
				String wearableUUIDOnDevice = Storage.getInstance().getWearableUUID(getApplicationContext());
				// A matching stored GUID skips the QR handhold and requests reprovisioning
				// directly; a different one restarts from the QR handhold.
				if (wearableUUIDInMessage.equals(wearableUUIDOnDevice))  { // GUIDs are equals
					Storage.getInstance().setPasswordHandholdStep(getApplicationContext(), 1);
		    		PfgWearableManager.getInstance().getWearable().sendRprvMsg(getApplicationContext(), this);
		    		
		       		try {
		        		pebbleDialog = ProgressDialog.show(
		        				this,            
		        				getText(R.string.enroll_in_progress_title),
		        				getText(R.string.enroll_in_progress_message),
		        				true);
		    		} 
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}	
				}
				else { // GUIDs are different
		    		Storage.getInstance().setWearableUUID(getApplicationContext(), wearableUUIDInMessage); // I save GUID for future use
		    		
					Storage.getInstance().setQRHandholdStep(getApplicationContext(), 1);		    		
					Storage.getInstance().setPasswordHandholdStep(getApplicationContext(), 2);
					Stage.QR_HANDHOLD.startActivity(this);
				}

			}
    		break;
		case RPRV:
			if (Utils.isValid(msg, this)) {
				// pebbleDialog is expected to be shown by the RPRV request that triggered this
				// reply.
				pebbleDialog.dismiss();
				if (Storage.getInstance().getSingleFactorState(getApplicationContext())) {					
					completeEnroll();
				}
				else {
					Stage.PASSWORD_HANDHOLD.startActivity(this);
				}
			}
			else {
				onMsgNotReceived(Crypto.MessageType.RPRV, com.jaltarix.passwear.sdk.Error.ERROR_WEARABLE_VERIFY_FAILED);
			}
			break;
		default:
			// We shouldn't get any message type other than OPEN or RPRV
			throw new RuntimeException("Wrong message type: "+msg.getType());
		}
	}

	@Override
	public void onMsgNotReceived(Crypto.MessageType msgType, com.jaltarix.passwear.sdk.Error error) {
		// A missing GETD reply is ignored here; every other missing message cancels and shows the
		// error.
		if (msgType != Crypto.MessageType.GETD) {
			if (pebbleDialog != null) {
				pebbleDialog.dismiss();
			}
			setResult(RESULT_CANCELED);
			wasOpened = false;
			// The QR scan is restarted only outside a temporary unlock and before any password was
			// entered.
			if (!Storage.getInstance().isTemporaryUnlock(getApplicationContext()) && password == null) {
				Stage.ZBAR_QR_SCANNER_REQUEST.startActivity(this);
			}
			this.show(error);
		}
	}
}
