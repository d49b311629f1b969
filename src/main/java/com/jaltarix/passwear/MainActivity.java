/*
 * Watch screen driven by forwarded messages: each intent, at creation or through onNewIntent, sets
 * the reply node, then either answers an open request or parses a WearableMessage and dispatches
 * it by type to MessageHandler. As the handler's delegate it shows QR codes for provisioning and
 * QR authentication, or an unlock view with optional confirm and cancel buttons. Closing is timed
 * and can be held back by a short lock window.
 */
package com.jaltarix.passwear;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.wearable.view.WatchViewStub;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.jaltarix.passwear.ZXing.QRCodeEncoder;
import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.storage.Slot;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements MessageHandler.Delegate {

	//Unlock vibration pattern: no initial delay, then alternating long and short pulses.
	private static final long[] VIBRATE_PATTERN = {0, 120, 100, 80, 100, 120, 100, 80};
	private static final String TAG = "PFG.MainActivity";
	private TextView mTextView;
	private ImageView qrImageView;
	private View mainView, unlockView;
	private ImageButton btnCancelAuth, btnConfirmAuth;
	protected MessageClient mMessageClient;
	private MessageHandler mMessageHandler;
	private Slot mSlot;
	private Vibrator vibrator;
	/**
	 * While isClosable is false, close() only sets closeAfterTimeout, and the lock timer replays
	 * the close later; both flags are volatile because Timer threads use them.
	 */
	private volatile boolean isClosable = true;
	private volatile boolean closeAfterTimeout = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StorageManager.init(this);

		setContentView(R.layout.activity_main);

		final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
		mMessageClient = new MessageClient(new GoogleApiClient.Builder(this).addApi(Wearable.API).build());
		mMessageHandler = buildMessageHandler();
		// View fields stay null until the stub inflates and this callback runs.
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				mTextView = (TextView) stub.findViewById(R.id.version);
				qrImageView = (ImageView) findViewById(R.id.qrImageView);
				mainView = findViewById(R.id.main_view);
				unlockView = findViewById(R.id.unlock_view);
				btnCancelAuth = (ImageButton) findViewById(R.id.unlockCancel);
				btnConfirmAuth = (ImageButton) findViewById(R.id.unlockConfirm);
				// Cancel only runs the base behaviour: it clears mSlot and restores the main view
				// without sending a reply.
				btnCancelAuth.setOnClickListener(new authButtonClickListener(){
					public void onClick(View v) {
						super.onClick(v);
					}
				});
				btnConfirmAuth.setOnClickListener(new authButtonClickListener(){
					public void onClick(View v) {
						// The AUTH reply goes out for the slot saved by beforeAuth before super
						// clears mSlot, so this order matters.
						try {
							mMessageHandler.confirmAuth(mSlot);
						} 
						catch (Exception e) {
							Log.e(TAG, "Error confirming auth", e);
						}
						super.onClick(v);
					}
				});
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String versionName = pInfo.versionName;
					mTextView.setText(versionName);
				} 
				catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		});

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		evaluateIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMessageClient.disconnect();
	}

	/**
	 * Protected so a subclass can supply another handler; it runs after mMessageClient is set,
	 * which it needs.
	 */
	protected MessageHandler buildMessageHandler() {
		return new MessageHandler(mMessageClient, this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		evaluateIntent(intent);
	}

	/**
	 * A timeout below zero disables auto close; otherwise one run on the timer thread calls close,
	 * and t.cancel then ends that thread.
	 */
	private void timeout() {
		int timeout = Environment.SINGLETON.getWearTimeout();
		if (timeout > -1) {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					close();
					t.cancel();
				}
			}, timeout);
		}
	}

	/**
	 * During a lock window this only records the request; the window's timer calls close again
	 * when it ends.
	 */
	private void close() {
		if (isClosable) {
			closeAfterTimeout = false;
			finish();
		} 
		else {
			closeAfterTimeout = true;
		}
	}

	public void evaluateIntent(Intent intent) {
		String strPath = intent.getStringExtra(ListenerService.MessageIntentKey.PATH.toString());
		String strData = intent.getStringExtra(ListenerService.MessageIntentKey.DATA.toString());
		String nodeId = intent.getStringExtra(ListenerService.MessageIntentKey.NODE.toString());
		
		//We set the node Id for later replies.
		mMessageClient.setNodeId(nodeId);

		if (strPath != null && strPath.equalsIgnoreCase("PASSWEAR/OPEN")) {
			try {
				mMessageHandler.open();
			} 
			catch (Exception e) {
				Log.e(TAG, "Could not send open ack", e);
			}
		} 
		else {
			WearableMessage msg = null;
			try {
				// If the data does not parse, the activity only schedules its timed close.
				msg = new WearableMessage(strData);
			} 
			catch (Exception e) {
				timeout();
				return;
			}

			Log.d(TAG, "Received message: " + msg.toString());

			try {
				// Unlisted types are ignored, and handler exceptions are logged rather than
				// rethrown, so a failed signature check leaves the screen unchanged.
				Crypto.MessageType msgType = msg.getType();
				if (msgType == Crypto.MessageType.PROV)
					mMessageHandler.prov(msg);
				else if (msgType == Crypto.MessageType.DONE)
					mMessageHandler.done(msg);
				else if (msgType == Crypto.MessageType.AUTH)
					mMessageHandler.auth(msg);
				else if (msgType == Crypto.MessageType.RPRV)
					mMessageHandler.rprv(msg);
				else if (msgType == Crypto.MessageType.SETD)
					mMessageHandler.setd(msg);
				else if (msgType == Crypto.MessageType.GETD)
					mMessageHandler.getd(msg);
			} 
			catch (Exception e) {
				Log.e(TAG, "Error handling message", e);
			}
		}
	}

	public MessageHandler getMessageHandler() {
		return this.mMessageHandler;
	}

	@Override
	public void onProv(WearableMessage msg, Slot slot) {
		try {
			// The QR text is the Base64 slot key, a colon, and then the PROV type's string form.
			String provSecret = new String(Base64.encode(slot.getKey(), Base64.NO_WRAP)) + ":" + Crypto.MessageType.PROV;
			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(provSecret);
			qrImageView.setImageBitmap(qrCodeEncoder.encodeAsBitmap());
		} 
		catch (Exception e) {
			throw new RuntimeException("Error actioning prov", e);
		}
	}

	@Override
	public void beforeAuth(WearableMessage msg, Slot slot, byte[] authKey) {
		// Kept for the confirm button, which sends the reply for this slot.
		mSlot = slot;
	    // There are three cases. QR shows the session key as a code. BC shows the unlock view with
	    // both buttons and waits for the user. Any other type shows the view without buttons,
	    // because MessageHandler.auth has already replied, and holds closing for 3 seconds.
	    if(slot.getAuthType() == AuthType.QR) {
			try {
				String authSecret = Base64.encodeToString(authKey, Base64.NO_WRAP) + ":" + Crypto.MessageType.AUTH;
				QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(authSecret);
				qrImageView.setImageBitmap(qrCodeEncoder.encodeAsBitmap());
		      } 
			catch (Exception e) {
					throw new RuntimeException("Error actioning auth", e);
			}
		} 
		else {
		    if(slot.getAuthType() == AuthType.BC) {
			    btnCancelAuth.setVisibility(View.VISIBLE);
			    btnConfirmAuth.setVisibility(View.VISIBLE);
		    } 
			else {
			    btnCancelAuth.setVisibility(View.INVISIBLE);
			    btnConfirmAuth.setVisibility(View.INVISIBLE);
			    // This keeps onDone from finishing during the first 3000 ms; a close requested in
			    // that time runs when the window ends.
			    isClosable = false;
			      Timer t = new Timer();
			      t.schedule(new TimerTask(){
			          @Override
			          public void run(){
			              isClosable = true;
			              if(closeAfterTimeout){
			            	  close();
			              }
			              t.cancel();
			          }
			      }, 3000);
		    }
		    mainView.setVisibility(View.INVISIBLE);
			unlockView.setVisibility(View.VISIBLE);
			if(vibrator.hasVibrator()){
				// A repeat index of -1 plays the pattern once.
				vibrator.vibrate(VIBRATE_PATTERN, -1);
			}
		}

	}

	@Override
	public void onDone(WearableMessage msg) {
		close();
	}
	
	/**
	 * Base listener shared by both buttons; subclasses do their own work first and then call super
	 * to reset the views.
	 */
	protected abstract class authButtonClickListener implements android.view.View.OnClickListener{
		@Override
	    public void onClick(View v) {
			mSlot = null;
			mainView.setVisibility(View.VISIBLE);
			unlockView.setVisibility(View.INVISIBLE);
	    }
	}

}
