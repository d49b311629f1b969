/*
 * Links the phone app to Android Wear devices through the Wearable API of Google Play services.
 * Two maps hold shared state: connectedNodes lists nearby peers, and keyNodes lists nearby nodes
 * that advertise the passwear_key capability. Listener callbacks and seed threads started at
 * construction keep both maps current. Messages go on the path "PASSWEAR/" plus the type string,
 * to the node that getKeyNodeId() chooses. Replies go through AndroidWearMessageHandler, which
 * holds one subscriber at a time and runs a 5-second timeout; callers subscribe, start the send,
 * then call startThread().
 */
package com.jaltarix.passwear.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableCapabilities;
import com.jaltarix.passwear.common.WearableMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidWear extends Wearable
{
	private static final String tag = "PFG.AndroidWear";

	/**
	 * Joined with the message type to form the MessageApi path, so an OPEN request goes on
	 * PASSWEAR/ followed by OPEN's string form.
	 */
	private static final String PATH_PREFIX     = "PASSWEAR/";

	private Activity             activity;
	private GoogleApiClient      mGoogleApiClient;
	private AndroidWearPasswearListener passwearListener;
	private AndroidWearConnectionListener connectionListener;
	private AndroidWearMessageHandler messageHandler;
	/**
	 * Node id last chosen by getKeyNodeId(); it is null until that method has run, and getNodeId()
	 * returns it without recomputing.
	 */
	private String				 cachedNodeId;
	/**
	 * Nearby peers keyed by node id, written both by NodeListener callbacks and by the seed
	 * thread, hence a ConcurrentHashMap.
	 */
	private Map<String, Node>	 connectedNodes;
	/**
	 * This is a TreeMap, so firstEntry() in getKeyNodeId() picks the lowest node id, which makes the
	 * fallback node stable across calls. A map is filled before it is published here and not
	 * changed afterwards.
	 */
	private volatile TreeMap<String, Node> keyNodes;

	public AndroidWear(Activity _activity)
	{
		activity = _activity;

		mGoogleApiClient = new GoogleApiClient.Builder(activity)
		.addApi(  com.google.android.gms.wearable.Wearable.API)
		.build();

		// connect() returns at once; the seed threads call blockingConnect() themselves if the
		// client is still not connected when they run.
		mGoogleApiClient.connect();
		messageHandler      = new AndroidWearMessageHandler();
		passwearListener    = new AndroidWearPasswearListener();
		connectionListener  = new AndroidWearConnectionListener();
		connectedNodes      = new ConcurrentHashMap<String, Node>();
		keyNodes            = new TreeMap<String, Node>();

		// Both maps must exist before this call, because the seed threads started here fill
		// connectedNodes and replace keyNodes.
		startListening();
	}

	@Override
	public void startWearableApp( Context context, WearableMsgSubscriber sub)
	{
		// This also refreshes cachedNodeId. When keyNodes is empty, the isKeyAvailable() branch
		// reports the error before nodeId is used as a map key.
		String nodeId = getKeyNodeId();

		// the phone is not connected to a wearable
		if ( !isConnected( null))
		{
			sub.onMsgNotReceived( Crypto.MessageType.OPEN, Error.ERROR_WEARABLE_NOT_CONNECTED);
		}
		// the wearable is connected to the phone but the app is not installed
		else if ( !isKeyAvailable())
		{
			sub.onMsgNotReceived( Crypto.MessageType.OPEN, Error.ERROR_WEARABLE_APP_NOT_INSTALLED);
		}
		// the stored preferred wearable is not connected
		else if ( !connectedNodes.containsKey( nodeId))
		{
			sub.onMsgNotReceived( Crypto.MessageType.OPEN, Error.ERROR_SPECIFIC_WEARABLE_NOT_CONNECTED);
		}
		// the stored preferred wearable is connected but the app is not installed on it
		else if ( !keyNodes.containsKey( nodeId))
		{
			sub.onMsgNotReceived( Crypto.MessageType.OPEN, Error.ERROR_SPECIFIC_WEARABLE_APP_NOT_INSTALLED);
		}
		else
		{
			// The OPEN request carries no WearableMessage, so SendMessageThread sends an empty
			// body. Without a valid reply within msgTimeoutMillis, the subscriber gets
			// ERROR_WEARABLE_APP_NOT_INSTALLED.
			messageHandler.subscribe( sub, Crypto.MessageType.OPEN);
			new Thread( new SendMessageThread( PATH_PREFIX + Crypto.MessageType.OPEN.toString(), null)).start();
			messageHandler.startThread();
		}
	}

	@Override
	public boolean isConnected( Context context)
	{
		// The context is ignored; the result is true as soon as one nearby peer is recorded.
		return connectedNodes.size() > 0;
	}

	public boolean isKeyAvailable()
	{
		// True when at least one nearby node currently advertises the passwear_key capability.
		return keyNodes.size() > 0;
	}

	@Override
	public AndroidWearMessageHandler getMessageHandler( Context context)
	{
		return messageHandler;
	}

	/**
	 * Synchronized with the started checks so that each listener registers once, even if this is
	 * called again after the constructor.
	 */
	public synchronized void startListening()
	{
		if ( !connectionListener.isStarted()) { connectionListener.start(); }
		if ( !passwearListener.isStarted())   { passwearListener.start();   }
	}

	@Override
	public boolean sendWearableMessage( Context appContext, WearableMsgSubscriber wms, WearableMessage msg)
	{
		boolean started = false;

		// DONE gets no subscription and returns false; any other type replaces the current
		// subscription, starts the wait and returns true.
		if ( msg.getType() != Crypto.MessageType.DONE)
		{
			messageHandler.subscribe( wms, msg.getType());
			messageHandler.startThread();
			started = true;
		}

		// The send runs off the calling thread because sendMessage(...).await() blocks. It starts
		// after the subscription, so that its error or the reply reaches this caller.
		new Thread( new SendMessageThread( PATH_PREFIX + msg.getTypeString(), msg)).start();

		return started;
	}

	@Override
	public Platform getPlatform()
	{
		return Platform.ANDROID_WEAR;
	}

	@Override
	public String getNodeId()
	{
		// Returns the cached id without recomputing it; startWearableApp and each send refresh it.
		return cachedNodeId;
	}

	/**
	 * A preferred id in Storage always wins. Otherwise the lowest key node id is used: with
	 * nothing stored and keyNodes {"a1","b2"}, the result is "a1". With neither, it returns null.
	 */
	private String getKeyNodeId()
	{
		String nodeId = Storage.SINGLETON.getNodeId( activity);

		// The volatile field is read once, so the size check and firstEntry() use the same map
		// even if a listener publishes a new one meanwhile.
		TreeMap<String, Node> keys = keyNodes;
		if ( nodeId == null && keys != null && keys.size() > 0)
		{
			nodeId = keys.firstEntry().getValue().getId();
		}

		cachedNodeId = nodeId;

		return nodeId;
	}

	/**
	 * Sends one message from a background thread; message is null for OPEN, which is sent with an
	 * empty body.
	 */
	private class SendMessageThread implements Runnable
	{
		String path;
		WearableMessage message;

		public SendMessageThread( String p, WearableMessage m)
		{
			message = m;
			path    = p;
		}

		public void run()
		{
			if ( isConnected( null))
			{
				// The fields are joined with colons: guid "g", type AUTH, payload "p" and
				// signature "s" give "g:AUTH:p:s". getBytes() uses the platform charset, as does
				// new String(...) in onMessageReceived.
				String msgBody = (message != null) ? message.getGuid() + ":" + message.getTypeString() + ":" + message.getPayload() + ":" + message.getSignature()  : "";

				// getKeyNodeId() is evaluated again here, so the target node can change if storage or
				// keyNodes changed after the caller checked them.
				Result res = com.google.android.gms.wearable.Wearable.MessageApi.sendMessage( mGoogleApiClient, getKeyNodeId(), path, msgBody.getBytes()).await();
				// A failed send is only logged; a pending wait still ends through its timeout.
				if ( !res.getStatus().isSuccess())
				{
					Log.e( tag, "Failed to send message with status code: " + res.getStatus().getStatusCode());
				}
			}
			else if ( message == null || message.getType() != Crypto.MessageType.DONE)
			{
				// A DONE awaits no reply, so there is nobody to tell; OPEN is sent without a message.
				messageHandler.interruptThread();
				// The subscriber may already be null if the timeout fired or endSubscription()
				// ran, so nobody is told.
				WearableMsgSubscriber sub = messageHandler.getMessageSubscriber();
				if ( sub != null)
					sub.onMsgNotReceived( (message != null) ? message.getType() : Crypto.MessageType.OPEN, Error.ERROR_WEARABLE_NOT_CONNECTED);
			}
		}
	}

	/**
	 * Keeps connectedNodes in step with nearby peers; started guards against registering twice.
	 */
	private class AndroidWearConnectionListener implements NodeApi.NodeListener
	{
		private boolean started;

		public void start()
		{
			if ( !started)
			{
				// The listener is added before the seed query, so peers that change during the
				// query are also recorded.
				com.google.android.gms.wearable.Wearable.NodeApi.addListener( mGoogleApiClient, this);
				seed();
				started = true;
			}
		}

		public void stop()
		{
			com.google.android.gms.wearable.Wearable.NodeApi.removeListener( mGoogleApiClient, this);
			// Clearing the flag lets a later start() register and seed again.
			started = false;
		}

		@Override
		public void onPeerConnected( final Node peer)
		{
			// Only nearby peers are recorded, and a peer already present is not replaced.
			if ( !connectedNodes.containsKey( peer.getId()))
			{
				if ( peer.isNearby())
				{
					Log.v( tag, "AW node connected " + peer);

					connectedNodes.put( peer.getId(), peer);
				}
			}
		}

		@Override
		public void onPeerDisconnected( final Node peer)
		{
			if ( connectedNodes.containsKey( peer.getId()))
			{
				Log.v( tag, "AW node disconnected " + peer);

				connectedNodes.remove( peer.getId());
			}
		}

		/**
		 * Runs on its own thread because blockingConnect() and await() block. It only adds nearby
		 * nodes and never removes entries.
		 */
		private void seed()
		{
			new Thread(
					new Runnable()
					{
						public void run()
						{
							if ( !mGoogleApiClient.isConnected())
								mGoogleApiClient.blockingConnect();

							NodeApi.GetConnectedNodesResult nodeList = com.google.android.gms.wearable.Wearable.NodeApi.getConnectedNodes( mGoogleApiClient).await();
							List<Node> nodes = nodeList.getNodes();

							for( Node node : nodes)
							{
								if ( node.isNearby())
								{
									connectedNodes.put( node.getId(), node);
								}
							}
							Log.v( tag, "AW connected seed " + connectedNodes);
						}
					}).start();
		}

		public boolean isStarted()
		{
			return started;
		}
	}

	/**
	 * Keeps keyNodes in step with nearby nodes that advertise the passwear_key capability.
	 */
	private class AndroidWearPasswearListener implements CapabilityApi.CapabilityListener
	{
		private boolean started;

		@Override
		public void onCapabilityChanged( final CapabilityInfo info)
		{
			// The CapabilityInfo holds the full current node set, so the map is rebuilt rather
			// than patched. The two loops only log the differences from the old map.
			Set<Node> capableNodes = info.getNodes();

			TreeMap<String, Node> liveKeys = new TreeMap<String, Node>();

			for ( Node node : capableNodes)
			{
				if ( node.isNearby())
				{
					liveKeys.put( node.getId(), node);

					if ( !keyNodes.containsKey( node.getId()))
					{
						Log.v( tag, "AW Passwear key connected " + node);
					}
				}
			}

			for ( Map.Entry<String, Node> entry : keyNodes.entrySet())
			{
				Node node = entry.getValue();

				if ( !liveKeys.containsKey( node.getId()))
				{
					Log.v( tag, "AW Passwear key disconnected " + node);
				}
			}

			// Publishing in one assignment means readers see either the old map or the new one,
			// never one half built.
			keyNodes = liveKeys;
		}

		public void start()
		{
			if ( !started)
			{
				com.google.android.gms.wearable.Wearable.CapabilityApi.addCapabilityListener( mGoogleApiClient, this, WearableCapabilities.passwear_key.toString());
				seedNode();
				started = true;
			}
		}

		public void stop()
		{
			com.google.android.gms.wearable.Wearable.CapabilityApi.removeCapabilityListener( mGoogleApiClient, this, WearableCapabilities.passwear_key.toString());
			started = false;
		}

		/**
		 * Queries reachable passwear_key nodes once at start-up, so the map is filled before any
		 * capability change arrives.
		 */
		private void seedNode()
		{
			new Thread(
					new Runnable()
					{
						public void run()
						{
							if ( !mGoogleApiClient.isConnected())
								mGoogleApiClient.blockingConnect();

							CapabilityApi.GetCapabilityResult result = com.google.android.gms.wearable.Wearable.CapabilityApi.getCapability( mGoogleApiClient, WearableCapabilities.passwear_key.toString(), CapabilityApi.FILTER_REACHABLE).await();
							// Any entries already added by onCapabilityChanged are discarded and
							// rebuilt from this query, which is published once it is filled.
							TreeMap<String, Node> seeded = new TreeMap<String, Node>();

							Set<Node> capableNodes = result.getCapability().getNodes();
							Log.w( tag, "Capable Seed Nodes " + capableNodes);
							for ( Node capableNode : capableNodes)
							{
								if ( capableNode.isNearby())
								{
									Log.d( tag, "AW seeded with capable node " + capableNode.getDisplayName());

									seeded.put( capableNode.getId(), capableNode);
								}
							}
							keyNodes = seeded;
						}
					}).start();
		}

		public boolean isStarted()
		{
			return started;
		}
	}

	/**
	 * Holds one pending wait: subscribe() prepares a timeout thread, startThread() registers this
	 * listener and starts that thread, and a valid reply or the timeout ends the wait.
	 */
	public class AndroidWearMessageHandler implements MessageHandler, MessageApi.MessageListener
	{
		private boolean            started;
		/**
		 * Time to wait for a reply before reporting an error.
		 */
		private final int          msgTimeoutMillis = 5000;
		private WearableMsgSubscriber subscriber;
		private Thread             waitForAckThread;

		@Override
		public void subscribe( final WearableMsgSubscriber sub, final Crypto.MessageType msgType)
		{
			// Any earlier wait is cancelled and its listener removed first, which also resets
			// started so the next startThread() goes ahead.
			interruptThread();

			subscriber = sub;

			// new Handler() binds to the calling thread's Looper, so subscribe() must run on a
			// thread that has one, such as the UI thread; the timeout error is posted back there.
			final Handler handler = new Handler();

			waitForAckThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						sleep( msgTimeoutMillis);
						// The subscriber and the listener are cleared before the error is posted,
						// so a late reply after the timeout is ignored.
						subscriber = null;
						com.google.android.gms.wearable.Wearable.MessageApi.removeListener( mGoogleApiClient, AndroidWearMessageHandler.this);

						handler.post( new Runnable()
						{
							@Override
							public void run()
							{
								// OPEN maps to APP_NOT_INSTALLED and PROV to PROV_TIMEOUT. AUTH
								// maps to BT_TIMEOUT when isConfirmAuth is on. Anything else, such
								// as AUTH with it off, gets MESSAGE_TIMEOUT. The captured sub is
								// used, since the field was cleared.
								Error error;
								boolean isBC = Storage.getInstance().isConfirmAuth( activity.getApplicationContext());
								if ( msgType == Crypto.MessageType.OPEN)
								{
									error = Error.ERROR_WEARABLE_APP_NOT_INSTALLED;
								}
								else if ( msgType == Crypto.MessageType.PROV)
								{
									error = Error.ERROR_WEARABLE_PROV_TIMEOUT;
								}
								else if ( isBC && msgType == Crypto.MessageType.AUTH)
								{
									error = Error.ERROR_WEARABLE_BT_TIMEOUT;
								}
								else
								{
									error = Error.ERROR_WEARABLE_MESSAGE_TIMEOUT;
								}
									
								sub.onMsgNotReceived( msgType, error);
							}
						});

						// Reset so that startThread() after the next subscribe() registers the
						// listener again.
						started = false;
					}
					catch ( InterruptedException e)
					{
						// do nothing intentionally
					}
				}
			};
		}

		@Override
		public void startThread()
		{
			// Each subscribe() makes a fresh thread, since a Java Thread can start only once. A
			// second call before the next subscribe() does nothing.
			if ( !started)
			{
				com.google.android.gms.wearable.Wearable.MessageApi.addListener( mGoogleApiClient, this);

				if ( waitForAckThread != null)
					waitForAckThread.start();

				started = true;
			}
		}

		@Override
		public void interruptThread()
		{
			// An interrupted sleep lands in the empty catch, so a cancelled wait reports no error.
			com.google.android.gms.wearable.Wearable.MessageApi.removeListener( mGoogleApiClient, this);
			started = false;
			if ( waitForAckThread != null && waitForAckThread.isAlive())
			{
				waitForAckThread.interrupt();
			}
		}

		@Override
		public void onMessageReceived( final MessageEvent messageEvent)
		{			
			// The field is read once, so the timeout clearing it meanwhile cannot turn sub into
			// null halfway through.
			final WearableMsgSubscriber sub = subscriber;

			if ( sub != null)
			{
				String strData = new String( messageEvent.getData());

				WearableMessage msg = null;
				try
				{
					// The WearableMessage constructor throws IllegalArgumentException for text it
					// cannot parse, which leaves msg null.
					msg = new WearableMessage( strData);
				}
				catch ( IllegalArgumentException e)
				{
				}
				
				// Replies that do not parse, or that parse to INVALID, are logged and dropped, and the
				// wait goes on to its timeout.
				if ( msg == null || msg.getTypeString().equalsIgnoreCase( Crypto.MessageType.INVALID.toString()))
				{
					Log.e( tag, "Invalid message received");
				}
				else
				{
					// A valid reply stops the timeout and removes the listener.
					interruptThread();
					final WearableMessage m = msg;

					// The reply is delivered on the UI thread; the subscriber field is kept until
					// the next subscribe() or endSubscription().
					activity.runOnUiThread( new Runnable()
					{
						public void run()
						{
							sub.onMsgReceived( m);
						}
					});
				}
			}
		}

		/**
		 * Read by SendMessageThread to report a send that finds no connection.
		 */
		public WearableMsgSubscriber getMessageSubscriber()
		{
			return subscriber;
		}

		@Override
		public void endSubscription()
		{
			// Later replies are ignored, but the timer keeps running and still reports to the
			// subscriber it captured.
			subscriber = null;
		}
	}
}
