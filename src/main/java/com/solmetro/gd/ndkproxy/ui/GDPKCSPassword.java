/*
 * Relays a user's reply to a certificate password prompt to native code and reports the result to
 * the UI. The static handlePasswordMessage passes the reply to setPassword, asks getNewRequest
 * whether another certificate is waiting, and dispatches one PKCS update event with the outcome.
 * Cancel and unknown reply types throw instead.
 */
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.service.messages.PkcsPasswordMessage;
import com.solmetro.gd.service.ui.OpenInstructionReceiver;
import com.solmetro.gd.service.ui.ServiceEventDispatcher;
import com.solmetro.gd.utils.UiMessages;

public final class GDPKCSPassword implements OpenInstructionReceiver {

    /**
     * Tells the UI whether the certificate's password was supplied or deferred.
     */
    public static enum PkcsCertStatus {
        PKCS_CERT_ADDED,
        PKCS_CERT_LATER
    }
	
    private static GDPKCSPassword instance = null;
    private UiMessages.OpenInstruction openInstruction = null;
    
    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls share one
     * object.
     */
    public static synchronized GDPKCSPassword getInstance() {
		if (instance == null) {
			instance = new GDPKCSPassword();
		} 
		return instance;
	}

	/**
     * Stores the open instruction to follow.
     * @param intentToFollow open instruction to follow.
     */
	@Override
	public final void setOpenInstruction(UiMessages.OpenInstruction intentToFollow) {
		openInstruction = intentToFollow;
	}
	
	public static void handlePasswordMessage(PkcsPasswordMessage msg) {
		// Filled by getNewRequest and sent in the update event as plain strings, or empty when no
		// request is made.
		StringBuilder errorCertFile = new StringBuilder();
		StringBuilder errorDetails = new StringBuilder();
        switch (msg.type) {
	        case PKCSPasswordMsgTypeOK :
	        {
	            // When the native layer rejects the password, a failure event reports no next
	            // certificate and empty error text, and no new request is made.
	            if(!setPassword(msg.certName, msg.password, msg.type.getValue())) {
	                // Generate fail event
	                ServiceEventDispatcher.getInstance().dispatch(new UiMessages.PkcsUpdateMessage(UiMessages.MessageType.UI_PKCS_UPDATE, false, PkcsCertStatus.PKCS_CERT_ADDED, false, "", ""));
	                break;
	            }
                boolean nextCertExist = getNewRequest(errorCertFile, errorDetails);
                ServiceEventDispatcher.getInstance().dispatch(new UiMessages.PkcsUpdateMessage(UiMessages.MessageType.UI_PKCS_UPDATE, true, PkcsCertStatus.PKCS_CERT_ADDED, nextCertExist, errorCertFile.toString(), errorDetails.toString()));
	            break;
	        }
	        case PKCSPasswordMsgTypeCancel :
	        {
	            final String errMsg = "GDPKCSPassword::handleClientUnlockRequest() : Error! Not supported button 'Cancel'!";
	            GDLog.log(12, errMsg);	            
	            // Cancel is not a valid reply here and always ends in an exception, so no update
	            // event is dispatched.
	            throw new IllegalArgumentException("Pressed/Generated event for unsupported button");
	        }
	        case PKCSPasswordMsgTypeLater :
	        {
	            // Deferring sends an empty password, and the native result is ignored, so this
	            // path always reports success.
	            setPassword(msg.certName, "", msg.type.getValue());
                boolean nextCertExist = getNewRequest(errorCertFile, errorDetails);
                ServiceEventDispatcher.getInstance().dispatch(new UiMessages.PkcsUpdateMessage(UiMessages.MessageType.UI_PKCS_UPDATE, true, PkcsCertStatus.PKCS_CERT_LATER, nextCertExist, errorCertFile.toString(), errorDetails.toString()));
	            break;
	        }

	        default : {
	            final String errMsg = "GDPKCSPassword::handleClientUnlockRequest() : Error! Unknown case for button!";
	            GDLog.log(12, errMsg);
	            throw new IllegalArgumentException("Pressed/Generated event for unknown type");
	        }
        }
	}
	
	/**
    * Passes the password for a certificate to the native layer.
    * @param certName - certificate the password belongs to
    * @param password - password, empty when postponed
    * @param type - numeric value of the message type
    * @return true if the password was accepted
    */
	public static native boolean setPassword(String certName, String password, int type);
	/**
	 * Returns whether another certificate awaits a password and appends any error file and text to
	 * the builders.
	 */
	public static native boolean getNewRequest(StringBuilder errorCertFile, StringBuilder errorText);
}
