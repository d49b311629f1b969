/*
 * Android service built on the Samsung Accessory SDK's SAAgent that finds a peer agent, opens one
 * socket to it and exchanges text messages on channel 105. Clients bind to get the instance
 * through LocalBinder, set a SapDelegate, then call findPeers and establishConnection. Results
 * come back later through onFindPeerAgentResponse and onServiceConnectionResponse, which pass them
 * to the delegate. mConnectionHandler holds the live socket and is the only connection state: it
 * is set on success and cleared by closeConnection, which runs on destroy and on connection loss.
 * Incoming bytes are decoded as UTF-8 and given to the delegate as a String.
 */
package com.jaltarix.passwear.sdk.sap;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SapService extends SAAgent {
    private final static String TAG = "pfg.SapService";
    private SapDelegate delegate;
    private LocalBinder localBinder;
    private SASocket mConnectionHandler;
    private static final int CHANNEL_ID = 105;

    public SapService() {
        // SAAgent is handed the SapSocketConnection class here and uses it for the socket of each
        // accepted connection.
        super(SapService.class.getName(), SapService.SapSocketConnection.class);
        localBinder = new LocalBinder();
    }

    public void setDelegate(SapDelegate delegate) {
        this.delegate = delegate;
    }

    public void findPeers() {
        findPeerAgents();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeConnection();
        Log.d(TAG, "SapService Destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding sap service");
        return localBinder;
    }

    /**
     * Returning true makes Android call onRebind, instead of onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Unbinding sap service " + intent);
        delegate.onUnbind();
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "Rebinding sap service " + intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started " + intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
        if (delegate != null)
            delegate.onFindPeerAgentResponse(peerAgent, result);
    }

    /**
     * Returns true as soon as the request is issued, not when connected; the outcome arrives later
     * in onServiceConnectionResponse. A null peer returns false and requests nothing.
     */
    public boolean establishConnection(SAPeerAgent peerAgent) {
        boolean result = false;
        if (peerAgent != null) {
            requestServiceConnection(peerAgent);
            result = true;
        }
        return result;
    }

    public void closeConnection() {
        if (mConnectionHandler != null) {
            mConnectionHandler.close();
            mConnectionHandler = null;
        }
    }

    public boolean isConnected() {
        return (mConnectionHandler != null);
    }

    /**
     * Every incoming connection request from a peer is accepted.
     */
    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket thisConnection,
                                               int result) {
        String errorMsg = null;
        // Only CONNECTION_SUCCESS replaces the stored socket; an already existing connection or a
        // failure leaves mConnectionHandler as it was.
        if (result == SAAgent.CONNECTION_SUCCESS) {
            this.mConnectionHandler = thisConnection;
            errorMsg = "connection started";
        } else if (result == SAAgent.CONNECTION_ALREADY_EXIST) {
            errorMsg = "Connection already exists";
        } else {
            errorMsg = "Connection failed";
        }
        if (delegate != null)
            delegate.onServiceConnectionResponse(result, errorMsg);
    }

    /**
     * Sends msg.getBytes() in the platform default charset on channel 105. Returns false when
     * there is no connection or when the send throws IOException, which is logged.
     */
    public boolean sendMessage(String msg) {
        if (mConnectionHandler != null) {
            try {
                mConnectionHandler.send(CHANNEL_ID, msg.getBytes());
                Log.d(TAG, "message sent: " + msg);
                return true;
            } catch (IOException e) {
                Log.d(TAG, "Could not send message ", e);
            }
        }
        return false;
    }

    /**
     * A non-static inner class, so each socket reaches the enclosing service's delegate and
     * closeConnection.
     */
    public class SapSocketConnection extends SASocket {
        private final String TAG = "pfg.SapSocketCon";

        public SapSocketConnection() {
            super(SapSocketConnection.class.getName());
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            String message = new String(data, StandardCharsets.UTF_8);
            Log.d(TAG, "onReceive: " + message);
            if (delegate != null)
                delegate.onMessageReceived(message);
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            Log.d(TAG, "onError");
        }

        @Override
        protected void onServiceConnectionLost(int errorCode) {
            // Clearing the socket first means isConnected already reports false when the delegate
            // hears of the loss.
            closeConnection();
            delegate.onServiceConnectionLost(errorCode);
            Log.d(TAG, "onServiceConnectionLost" + " " + errorCode);
        }
    }

    /**
     * Callbacks from the service to its client, one for each SAAgent or socket event it forwards,
     * plus unbind.
     */
    public static interface SapDelegate {
        void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

        void onServiceConnectionResponse(int result, String errorMsg);

        void onMessageReceived(String message);

        void onServiceConnectionLost(int errorCode);

        void onUnbind();
    }

    public class LocalBinder extends Binder {
        public SapService getService() {
            return SapService.this;
        }
    }
}
