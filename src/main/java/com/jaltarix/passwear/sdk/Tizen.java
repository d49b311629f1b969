/*
 * Connects the app to a Samsung Accessory peer through the bound SapService, sends
 * WearableMessages to it and waits for typed replies with a timeout. The constructor initialises
 * SA and binds the service; onServiceConnected installs the delegate, registers the attach/detach
 * receiver, then either queries peers or connects. A connect runs findPeers, then
 * onFindPeerAgentResponse, establishConnection and onServiceConnectionResponse, and ends in
 * completePeerQuery, which sends the OPEN message on status 1029. Incoming strings go to
 * TizenMessageHandler, which matches them against the single current subscription, cancels its
 * timer and delivers on the UI thread. The connected, keyAvailable, mBound and mService fields are
 * shared by binder callbacks, the broadcast receiver and the send threads.
 */
package com.jaltarix.passwear.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jaltarix.passwear.common.Crypto.MessageType;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.sap.SapService;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAPeerAgent;

/**
 * Tizen implementation of Wearable
 * 
 */
public class Tizen extends Wearable {
	private static final String TAG = "pfg.Tizen";
	/**
	 * Starts true. It turns false when initialisation fails or completePeerQuery sees status 1793;
	 * any other status sets it true again.
	 */
	private boolean connected = true;
	private boolean keyAvailable = false;
	private boolean mBound;
	/**
	 * Set when startWearableApp runs before the bind has completed, so onServiceConnected connects
	 * instead of only querying peers.
	 */
	private boolean startAfterBind;
	private Context mContext;
	private Activity mActivity;
	private SapService mService;
	private NativeSapDelegate sapDelegate;
	private TizenMessageHandler mMessageHandler;
	private WearableMsgSubscriber subscriber;

	/**
	 * Actions the receiver listens for once the service is bound; either one restarts peer
	 * discovery with a fresh delegate.
	 */
	static final String ACTION_ATTACHED = "android.accessory.device.action.ATTACHED"; 
	static final String ACTION_DETACHED = "android.accessory.device.action.DETACHED"; 
	
	public Tizen(Activity activity) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
		SA accessory = new SA();
		try {
			// A throw here skips delegate creation, the bind and handler setup.
			accessory.initialize(activity);
			sapDelegate = new NativeSapDelegate();
			doBindService();
			mMessageHandler = new TizenMessageHandler();
		} catch (SsdkUnsupportedException e) {
			Log.d(TAG, "Tizen can not be used with this device configuration", e);
			connected = false;
		} catch (Exception e) {
			// Any other initialisation failure also leaves the wearable unconnected
			Log.e(TAG, "Unexpected error initialising Tizen", e);
			connected = false;
		}
		Log.d(TAG, "initialized Tizen wearable");
	}

	/**
	 * Receives SapService callbacks. queryActive stops a second findPeers while one is pending,
	 * and connectAfterQuery decides whether a found peer gets connected or only reported.
	 */
	private class NativeSapDelegate implements SapService.SapDelegate {
		
		protected boolean queryActive;
		protected int lastStatus = -1;
		protected boolean connectAfterQuery = false;

		public void queryPeers() {
			// Clearing the flag means a found peer is only recorded through completePeerQuery, not
			// connected.
			connectAfterQuery = false;
			findPeers();
		}

		public synchronized void connect() {
			Log.d(TAG, "Requesting peeragent connection, queryActive: " + queryActive + 
					" service connected " + mService.isConnected());
			// Set even while a query is pending, so the pending response connects when it arrives.
			connectAfterQuery = true;
			if(!queryActive) {
				findPeers();
			}
		}
		
		private void findPeers() {
			queryActive = true;
			Log.d(TAG, "Querying peers");
			mService.findPeers();
		}

		@Override
		public void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
			// Cleared first, so a later connect can start a new query.
			queryActive = false;
			Log.d(TAG, "Received peerAgent response: "+result + " : " + peerAgent);
			// Result 0 with a peer and connectAfterQuery set leads to establishConnection, whose
			// outcome comes back through onServiceConnectionResponse; every other case reports its
			// result code at once.
			if(result == 0) {
				if(null != peerAgent) {
					if(connectAfterQuery) {
						mService.establishConnection(peerAgent);
					} else {
						completePeerQuery(result, "Found peers");
					}
				} else {
					completePeerQuery(result, "No remote agent");
				}
			} else {
				completePeerQuery(result, "No peer agents found");
			}
		}

		@Override
		public void onServiceConnectionResponse(int connResult, String msg) {
			Log.d(TAG, "Connection result " + connResult + " " + msg);
			completePeerQuery(connResult, msg);
			// The subscriber is dropped after each connection response, whatever its result.
			clearSubscriber();
		}

		@Override
		public void onMessageReceived(String msg) {
			if(mMessageHandler!=null){
				mMessageHandler.onMessageReceived(msg);
			}
		}

		@Override
		public void onServiceConnectionLost(int reason) {
			Log.d(TAG, "SAP connection lost " + reason);
		}

		@Override
		public void onUnbind() {
			mBound = false;
			// SendMessageThread and closeConnection check mService for null, so after an unbind
			// they skip the service.
			mService = null;
		}
		
		public void completePeerQuery(int status, String msg) {
			lastStatus = status;
			// Only 1793 marks the wearable disconnected. For example, 0 or 1029 gives connected
			// and keyAvailable true, while 1793 gives both false.
			connected = (status != 1793);
			
			switch(status) {
			case 1029:
				// sends the open message, then counts as a successful query
				sendOpen();
			case 0:
				Log.d(TAG, "Successfull peer query: " + status + " " + msg);
				keyAvailable = true;
				break;
			default:
				Log.d(TAG, "Unsuccessfull peer query: " + status + " " + msg);
				keyAvailable = false;
			}
		}
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to SapService.LocalBinder, so it must come from the local
			// SapService bound in doBindService.
			mService = ((SapService.LocalBinder) service).getService();
			mService.setDelegate(sapDelegate);
			Log.d(TAG, "Bound service, now querying");
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_ATTACHED);
			filter.addAction(ACTION_DETACHED);
			// Registered only once the bind succeeds; doUnbindService unregisters it.
			mContext.registerReceiver(mBroadcastReceiver, filter);
			
			if(startAfterBind) {
				startWearableApp();
			} else {
				sapDelegate.queryPeers();
			}
			// Cleared on both paths, so a later rebind only queries peers unless startWearableApp
			// asks again.
			startAfterBind = false;
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "Service disconnected bound: " + mBound);
			doUnbindService();
		}
	};
	
	public void doBindService() {
        if(!mBound) {
        	Intent service = new Intent(mContext, SapService.class);
        	Log.d(TAG, "Attempting to bind to service");
        	// mBound holds the bindService result, so a false return lets a later call try to bind
        	// again.
        	mBound = mContext.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);            
        }
    }

    public void doUnbindService() {
    	Log.d(TAG, "Attempting to unbind from service " + mBound);
    	// The receiver is unregistered first; the service is unbound only while mBound is true.
    	mContext.unregisterReceiver(mBroadcastReceiver);
        if (mBound) {
            mContext.unbindService(mServiceConnection);
        }
    }

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			if (mBound && mService != null) {
				// Each attach or detach event replaces the delegate, dropping the old queryActive
				// and connectAfterQuery, and starts a query that does not connect.
				sapDelegate = new NativeSapDelegate();
				mService.setDelegate(sapDelegate);
				sapDelegate.queryPeers();
			}
	    }
	};
    
	@Override
	public void startWearableApp(Context context, WearableMsgSubscriber wms) {
		this.subscriber = wms;
		// The handler is subscribed to OPEN and its 8-second timer started before connecting, so
		// no OPEN reply within 8 seconds yields ERROR_WEARABLE_APP_NOT_INSTALLED.
		mMessageHandler.subscribe(subscriber, MessageType.OPEN);
		mMessageHandler.startThread();
		startWearableApp();
	}

	public void startWearableApp() {
		if(mBound && mService!=null) {
			// Connects right away when bound; otherwise the bind is started and onServiceConnected
			// connects later.
			sapDelegate.connect();
		} else {
			startAfterBind = true;
			doBindService();
		}
	}
	
	private void clearSubscriber() {
		subscriber = null;
	}

	private void showKeyUnavailableError(WearableMsgSubscriber subscriber,
			Error error) {
		if (subscriber != null) {
			// Reports that the OPEN reply was not received, with the given error.
			subscriber.onMsgNotReceived(MessageType.OPEN, error);
		}

	}

	@Override
	public boolean isConnected(Context context) {
		return connected;
	}

	public boolean isKeyAvailable() {
		return keyAvailable;
	}

	@Override
	public boolean sendWearableMessage(Context context,
			WearableMsgSubscriber wms, WearableMessage msg) {
		// DONE and OPEN get no acknowledgement timer. The send thread starts after the
		// subscription, so that its error or the reply reaches this caller; the result only
		// reports whether a reply is awaited.
		if (msg.getType() != MessageType.DONE && msg.getType() != MessageType.OPEN) {
			mMessageHandler.subscribe(wms, msg.getType());
			mMessageHandler.startThread();
			new Thread(new SendMessageThread(msg)).start();
			return true;
		} else {
			new Thread(new SendMessageThread(msg)).start();
			return false;
		}
	}

	void sendOpen() {
		WearableMessage msg = new WearableMessage();
		msg.setGuid(LOCK_GUID);
		msg.setType(MessageType.OPEN);
		msg.setPayload(DEFAULT_LOCK_PAYLOAD);
		msg.setSignature("");
		Log.d(TAG, "Sending open message "+msg.toString());
		// With type OPEN this takes the no-subscription branch, so the OPEN subscription set by
		// startWearableApp stays in place to receive the reply.
		sendWearableMessage(null, null, msg);
	}

	@Override
	public Platform getPlatform() {
		return Platform.TIZEN;
	}

	@Override
	public MessageHandler getMessageHandler(Context context) {
		return mMessageHandler;
	}	

	private void closeConnection() {
		// the service may already be unbound
		if(mBound && mService!=null)
		mService.closeConnection();
	}

	private class SendMessageThread implements Runnable {
		WearableMessage message;

		public SendMessageThread(WearableMessage msg) {
			message = msg;
		}

		@Override
		public void run() {
			// connected can be true while mService is null after an unbind; nothing can be sent
			// then.
			SapService service = mService;
			if (isConnected(null) && service != null) {
				// Wire format is guid:type:payload:signature joined by colons; the open message's
				// empty signature leaves a trailing colon. A failed send is only logged, and the
				// subscriber then waits for its timer.
				if (!service.sendMessage(message.getGuid() + ":" + message.getTypeString() + ":" + message.getPayload() + ":" + message.getSignature())) {
					Log.e(TAG, "Failed to send message");
				}
			} else if (message.getType() != MessageType.DONE) {
				// A DONE awaits no reply, so there is nobody to tell.
				mMessageHandler.interruptThread();
				// Stops the handler's timer and reports the error to whoever is subscribed now,
				// which may be null.
				showKeyUnavailableError(mMessageHandler.getMessageSubscriber(), Error.ERROR_WEARABLE_NOT_CONNECTED);
			}
		}
	}
	
	/**
	 * Holds one subscription at a time. subscribe builds a timer thread without starting it,
	 * startThread starts it, and a matching reply, a new subscription or interruptThread stops it.
	 */
	public class TizenMessageHandler implements MessageHandler {
		private final int msgTimeoutMillis = 8000;
		private WearableMsgSubscriber subscriber;
		private Thread waitForAckThread;
		private MessageType messageType;
		private boolean started;

		@Override
		public void subscribe(WearableMsgSubscriber wms, final MessageType msgType) {
			// Stops the previous timer first, so an older subscription's timeout cannot fire after
			// it is replaced.
			interruptThread();
			subscriber = wms;
			messageType = msgType;
			final WearableMsgSubscriber sub = subscriber;
			// new Handler() binds to the calling thread's Looper, so subscribe must run on a
			// thread with a Looper, and the timeout callback runs there.
			final Handler handler = new Handler();
			waitForAckThread = new Thread() {
				public void run() {
					try {
						int timeout = msgTimeoutMillis;
						if (msgType == MessageType.RPRV) {
							// RPRV waits 16000 ms; every other type waits 8000 ms.
							timeout *= 2;
						}
						// An interrupt during the sleep ends the thread quietly, which is how a
						// reply or a new subscription cancels the timeout without any callback.
						sleep(timeout);
						// Clearing the subscriber drops late replies; the callback below uses the
						// captured sub instead.
						subscriber = null;

						handler.post(new Runnable() {
							public void run() {
								boolean isBC = Storage.getInstance().isConfirmAuth(mContext);
								Error error;
								
								// OPEN maps to app not installed, PROV to provisioning timeout,
								// and AUTH with confirm auth on to Bluetooth timeout; any other
								// case maps to not connected.
								if(msgType == MessageType.OPEN) {
									error = Error.ERROR_WEARABLE_APP_NOT_INSTALLED;
								} else if(msgType == MessageType.PROV) {
									error = Error.ERROR_WEARABLE_PROV_TIMEOUT;
								} else if(isBC && msgType == MessageType.AUTH) {
									error = Error.ERROR_WEARABLE_BT_TIMEOUT;
								} else {
									error = Error.ERROR_WEARABLE_NOT_CONNECTED;
								}
								sub.onMsgNotReceived(msgType, error);
							}
						});

						started = false;

					} catch (InterruptedException e) {}
				}
			};
		}

		@Override
		public void startThread() {
			// The started flag keeps repeated calls from starting the timer thread a second time.
			if (!started) {
				if (waitForAckThread != null) {
					waitForAckThread.start();
				}
				started = true;
			}
		}

		@Override
		public void interruptThread() {
			started = false;
			if (waitForAckThread != null && waitForAckThread.isAlive()) {
				waitForAckThread.interrupt();
			}
		}


		public void onMessageReceived(String strData) {
			// Strings that arrive with no subscriber are dropped, including DONE, which then does
			// not close the connection.
			if (subscriber != null) {
				// data that cannot be parsed as a WearableMessage is only logged
				try{
				WearableMessage msg = new WearableMessage(strData);
				// Only the subscribed type is delivered. For example, with an AUTH subscription a
				// DONE is not delivered but still closes the connection; the subscriber stays set
				// after delivery.
				if (msg.getType() == messageType) {
					interruptThread();
					final WearableMsgSubscriber sub = subscriber;
					// The subscriber's callback runs on the activity's UI thread.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							sub.onMsgReceived(msg);
						}
					});
				}
				if (msg.getType() == MessageType.DONE) {
					closeConnection();
				}
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Could not create WearableMessage from string "+strData);
				}
			}
		}

		public WearableMsgSubscriber getMessageSubscriber() {
			return subscriber;
		}

		@Override
		public void endSubscription() {
			// Clears the subscriber but leaves the timer running; when it fires, it still calls
			// the sub it captured.
			subscriber = null;
		}
	}
}
