/*
 * Receives Wearable Data Layer events for the app and routes them by message path. Paths for
 * intents, control, policy and data are read into a DataMap tagged with the sending node's ID;
 * when the sender asked for a receipt, an acknowledgement goes back on a background task. The
 * message is then dispatched: intent paths start an ICC activity or service, control messages
 * either show an activation notification or go to the registered GTWearMessageListener with an
 * intent as fallback, and policy and data messages go only to that listener. Acknowledgements from
 * the other side are handed to GTWearInterDeviceControl to stop its timeout timer. Every handler
 * reaches the control through createInstance(), so the singleton exists even when nothing else
 * created it.
 */
package com.solmetro.gt.wearsupport;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;

import com.solmetro.gt.intent.IntentFactory;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.HashMap;
import java.util.Map;

public class GTWearInterDeviceListenService extends WearableListenerService {
    private static final String TAG = GTWearInterDeviceListenService.class.getSimpleName();
    /**
     * The tag and ID are used together when posting the prompt, so a newer prompt replaces an
     * earlier one instead of stacking.
     */
    public static final int GT_WEAR_ACTIVATION_PROMPT_ID = 4275;
    public static final String GT_WEAR_ACTIVATION_PROMPT_TAG = "GTWear_act_prompt";

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
        GTWearInterDeviceControl channel = GTWearInterDeviceControl.createInstance();
        channel.onDataChanged(dataEventBuffer);
    }

    @Override
    public void onPeerConnected(Node peer){
        super.onPeerConnected(peer);
        GTLog.log(16, TAG, "GTWear onPeerConnected");
        GTWearInterDeviceControl channel = GTWearInterDeviceControl.createInstance();

        GTWearMessageListener listener = channel.getGTWearMessageListener();
        if (listener!=null){
            String peerID = peer.getId();
            listener.onPeerConnected();
        }
        channel.onNodeConnected(peer);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        GTLog.log(16, TAG, "GTWear onPeerDisconnected");

        GTWearInterDeviceControl channel = GTWearInterDeviceControl.createInstance();
        GTWearMessageListener listener = channel.getGTWearMessageListener();
        if (listener!=null){
            GTLog.log(16, TAG, "GTWear onPeerDisconnected calling listener");
            String peerID = peer.getId();
            listener.onPeerDisconnected();
        }
        channel.onNodeDisconnected(peer);
    }

    @Override
    public void onMessageReceived(MessageEvent eventData) {
        super.onMessageReceived(eventData);
        GTLog.log(16, TAG, "GTWear onMessageReceived " + eventData.getPath());
        // Paths are compared exactly, so a leading "/" matters: the acknowledgement path carries
        // one and the other paths do not.
        if (eventData.getPath().equals("!interd_con_req") || eventData.getPath().equals("!interd_con_resp")) {
            // The map is read before the receipt is sent because the receipt needs the sending
            // node ID that readMessageMap adds.
            DataMap map = readMessageMap(eventData);
            sendReceivedAck(eventData.getPath(), map);
            launchMessageIntent(eventData);

        } else if (eventData.getPath().equals("!interd_act")){
            DataMap map = readMessageMap(eventData);
            sendReceivedAck(eventData.getPath(), map);
            launchMessageIntent(eventData);

        } else if (eventData.getPath().equals("!interd_control")){
            DataMap map = readMessageMap(eventData);
            sendReceivedAck(eventData.getPath(), map);
            processControlMessage(map);

        } else if (eventData.getPath().equals("!interd_policy")){
            DataMap map = readMessageMap(eventData);
            sendReceivedAck(eventData.getPath(), map);
            processPolicyMessage(map);

        } else if (eventData.getPath().equals("!interd_data")){
            DataMap map = readMessageMap(eventData);
            sendReceivedAck(eventData.getPath(), map);
            onDataReceived(map);

        } else if (eventData.getPath().equals("/!interd_message_ack")){
            // Acknowledgements are read without the sending-node tag and are never acknowledged
            // themselves, which keeps the two devices from answering each other endlessly.
            DataMap map = DataMap.fromByteArray(eventData.getData());
            handleAcknowledgement(map);
        } else if (eventData.getPath().equals("!interd_ping")){
            GTLog.log(16, TAG, "GTWear onMessageReceived PING message received");

        } else{
            GTLog.log(16, TAG, "GTWear onMessageReceived Non GDWear message" + eventData.getPath());
            // Path not handled here; pass it on to the control
            GTWearInterDeviceControl channel = GTWearInterDeviceControl.createInstance();
            channel.onMessageReceived(eventData);
        }
    }

    /**
     * Overwrites any "interd_sending_node" value the sender put in the payload with the real
     * source node ID.
     */
    private static DataMap readMessageMap(MessageEvent eventData){
        DataMap map = DataMap.fromByteArray(eventData.getData());
        // The sending node is the node the message arrived from
        map.putString("interd_sending_node", eventData.getSourceNodeId());
        return map;
    }

    /**
     * Acts only when the sender set "interd_ensure_received". The ID returned is the one the
     * sender's sendDataMap stored, so its processReceivedMessageAcknowledgement can match it.
     */
    private void sendReceivedAck(String path, DataMap map){
        boolean ensure = map.containsKey("interd_ensure_received");
        if (ensure){
            int messageID = map.getInt("!GDWear_messageID");

            String sendingNode = map.getString("interd_sending_node");

            AckSenderTask task = new AckSenderTask(getApplicationContext(), sendingNode, path, messageID);
            task.execute();
        }
    }

    private static void handleAcknowledgement(DataMap map) {
        int msgID = map.getInt("!GDWear_messageID");
        GTWearInterDeviceControl channel = GTWearInterDeviceControl.createInstance();
        channel.processReceivedMessageAcknowledgement(msgID);
    }

    /**
     * Type 400 always shows the activation notification. Any other type goes to the listener with
     * the payload and sending node.
     */
    private void processControlMessage(DataMap map){
        int controlType = map.getInt("interd_Control_Message_Type");
        GTLog.log(16, TAG, "GTWear processControlMessage Message =  " + controlType);
        switch (controlType){
            case 400:
                String promptString = map.getString("interd_Control_Message_PromptString");
                showActivationPrompt(promptString);
                break;
            default:
                boolean handled = false;

                GTWearMessageListener listener = GTWearInterDeviceControl.createInstance().getGTWearMessageListener();

                if (listener != null) {
                    String payload = map.getString("interd_Control_Message_Payload");
                    String fromNode = map.getString("interd_sending_node");
                    handled = listener.onControlMessage(controlType, payload, fromNode, false);
                }

                // The intent is a fallback: it starts when no listener is registered or the
                // listener returns false, except for type 403. For example, type 401 with no
                // listener starts an intent, while type 403 with no listener is dropped.
                if ((listener == null || !handled) && controlType != 403) {
                    launchControlIntent(controlType,
                            map.getString("interd_sending_node"),
                            map.getString("interd_Control_Message_Payload"));
                }
                break;
        }
    }

    /**
     * Posts a maximum-priority notification whose "Set Up" action, shown on the wearable, opens
     * the app's launch activity with the prompt ID as an extra.
     */
    @SuppressLint("NewApi")
    private void showActivationPrompt(String promptString){
        PackageManager packageManager = getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
        launchIntent.putExtra(GT_WEAR_ACTIVATION_PROMPT_TAG, GT_WEAR_ACTIVATION_PROMPT_ID);
        GTLog.log(16, TAG, "GTWear displayStartActivationPrompt Activity Main Intent =  " + launchIntent.toString());
        Resources res = getResources();
        // getIdentifier returns 0 when no drawable has that name, so the app must ship both arrow
        // drawables.
        int smallIconId = res.getIdentifier("gdwear_notification_arrow", "drawable", getPackageName());
        int actionIconId = res.getIdentifier("gdwear_setup_arrow", "drawable", getPackageName());
        String appName;
        try {
            // getString throws Resources.NotFoundException when labelRes does not resolve, such as
            // a label given only as a string; the fallback then asks the PackageManager for the
            // label.
            appName = getString(getApplicationInfo().labelRes);
        } catch (Resources.NotFoundException e) {
            appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }

        // With request code 0 and FLAG_CANCEL_CURRENT, each prompt cancels the previous
        // PendingIntent; FLAG_ONE_SHOT lets the action fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0, launchIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(smallIconId)
                .setContentTitle(appName)
                .setContentText(promptString)
                .setAutoCancel(true)
                .extend(new Notification.WearableExtender()
                        .addAction(new Notification.Action(actionIconId, "Set Up", pendingIntent))
                        .setContentIcon(smallIconId)
                        .setContentIconGravity(Gravity.END)
                        .setHintHideIcon(true));
        builder.setPriority(Notification.PRIORITY_MAX);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(GT_WEAR_ACTIVATION_PROMPT_TAG, GT_WEAR_ACTIVATION_PROMPT_ID, builder.build());
    }

    /**
     * Rebuilds the sender's URI, title and CC from the raw message bytes. On a watch it always
     * starts the watch ICC service; on a phone the mode flag picks between an activity and a
     * service.
     */
    private void launchMessageIntent(MessageEvent event){

        Intent iccIntent = IntentFactory.createIntent();
        DataMap receivedMap = DataMap.fromByteArray(event.getData());
        String uri = receivedMap.getString("interd_Intent_Payload");
        String title = receivedMap.getString("interd_Intent_Extra_Title");
        String cc = receivedMap.getString("interd_Intent_Extra_CC");
        // Uri.parse needs a non-null string, so intent-path messages must carry
        // "interd_Intent_Payload".
        iccIntent.setData(Uri.parse(uri));
        iccIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iccIntent.putExtra(Intent.EXTRA_TITLE, title);
        iccIntent.putExtra(Intent.EXTRA_CC, cc);
        iccIntent.putExtra(Intent.EXTRA_BCC, "com.solmetro.gt.ndkproxy.icc.IccActivity");
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)){
            // Running on watch hardware
            iccIntent.setClassName(getPackageName(), "com.solmetro.gdwearable.icc_control.GDIccService");
            startService(iccIntent);
        }else{
            // With mode "1" an activity is started, and only a "!interd_con_resp" message goes to
            // IccActivity; any other mode value starts the GD ICC service instead.
            if(IntentFactory.readModeFlag(getApplicationContext()).equals("1")) {
                if (event.getPath().equals("!interd_con_resp")) {
                    iccIntent.setClassName(getPackageName(), "com.solmetro.gt.ndkproxy.icc.IccActivity");
                } else {
                    iccIntent.setClassName(getPackageName(), "com.solmetro.gd.GDIccReceivingActivity");
                }
                startActivity(iccIntent);
            }else {

                iccIntent.setClassName(getPackageName(), "com.solmetro.gd.service.GDIccService");
                startService(iccIntent);
            }
        }
    }

    /**
     * Wraps a control message the listener did not handle into a URI-carrying intent and uses the
     * same watch, activity or service routing as launchMessageIntent, except that every control
     * message uses the same receiving activity in mode "1".
     */
    private void launchControlIntent(int messageType, String sendingNode, String payload){
        GTLog.log(16, TAG, "createIntentAndProcessControlMessage");
        Intent wearIntent = IntentFactory.createIntent();
        // The address combines this app's package with the node the message came from; it is used
        // both to build the URI and as the title extra.
        String sentPath = AddressHelper.makeAddress(getPackageName(), sendingNode);
        Map<String, Object> wearMap = new HashMap<String, Object>(3);
        wearMap.put("interd_Control_Message_Type", messageType);
        wearMap.put("interd_Control_Message_Payload", payload);
        wearMap.put("interd_sending_node", sendingNode);
        // The type, payload and sending node are also encoded into the URI so the receiving
        // component can rebuild the control message from the intent data alone.
        String wearUri = IntentFactory.buildUri(sentPath, "sc2", "!interd_control", "1", wearMap);
        wearIntent.setData(Uri.parse(wearUri));
        wearIntent.putExtra(Intent.EXTRA_TITLE, sentPath);
        wearIntent.putExtra(Intent.EXTRA_CC, getPackageName());
        wearIntent.putExtra(Intent.EXTRA_BCC, "com.solmetro.gt.ndkproxy.icc.IccActivity");
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)){
            wearIntent.setClassName(getPackageName(), "com.solmetro.gdwearable.icc_control.GDIccService");
            startService(wearIntent);
        }else{
            if (IntentFactory.readModeFlag(getApplicationContext()).equals("1")) {
                wearIntent.setClassName(getPackageName(), "com.solmetro.gd.GDIccReceivingActivity");
                wearIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(wearIntent);
            }
            else {
                wearIntent.setClassName(getPackageName(), "com.solmetro.gd.service.GDIccService");
                startService(wearIntent);
            }
        }
    }

    /**
     * Unpacks one data message and passes it to the listener; with no listener registered the data
     * is dropped. Missing int keys read as 0 from the DataMap.
     */
    private static void onDataReceived(DataMap map){
        GTLog.log(16, TAG, "onDataReceived");
        String requestID = map.getString("interd_data_request_id");
        String message = map.getString("interd_data_body");
        int seqID = map.getInt("interd_data_sequence_id");
        String remoteApplicationID = map.getString("interd_destination_addr");
        int messageType = map.getInt("interd_message_type");
        String filePath = map.getString("interd_data_filename");
        String sendingNode = map.getString("interd_sending_node");
        int frontRequestID = map.getInt("interd_front_request_type");
        // Built from the destination application ID in the message plus the sending node, so the
        // listener sees an address identifying the remote app on that node.
        String fromPkg = AddressHelper.makeAddress(remoteApplicationID, sendingNode);

        GTLog.log(16, TAG, "GDWear onMessageReceived requestID = " + requestID);
        GTWearInterDeviceControl channel = GTWearInterDeviceControl.createInstance();
        GTWearMessageListener listener = channel.getGTWearMessageListener();
        if (listener!=null){
            listener.onDataReceived(fromPkg, requestID, message, messageType, filePath, frontRequestID);
        }
    }

    /**
     * Policy messages are delivered only to a registered listener, tagged with an address built
     * from the destination app ID and sending node; they have no intent fallback.
     */
    private static void processPolicyMessage(DataMap map){
        GTLog.log(16, TAG, "processPolicyMessage");
        String policy = map.getString("interd_policy_body");
        String sendingNode = map.getString("interd_sending_node");
        String toAppPkg = map.getString("interd_destination_addr");
        String fromPkg = AddressHelper.makeAddress(toAppPkg, sendingNode);
        GTWearInterDeviceControl channel = GTWearInterDeviceControl.createInstance();
        GTWearMessageListener listener = channel.getGTWearMessageListener();
        if (listener!=null){
            listener.onPolicyReceived(fromPkg, policy);
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

}
