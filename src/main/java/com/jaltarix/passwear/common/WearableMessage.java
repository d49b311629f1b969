/*
 * Holds one message as four strings: GUID, type, payload and signature. A message travels either
 * as colon-separated text or in an Android Parcel. The string constructor splits text of the form
 * guid:type:payload:signature, and toString joins the fields back in that order. writeToParcel and
 * CREATOR write and read the same four fields in the same order. getType maps the stored type text
 * onto Crypto.MessageType for the signing code, and isMessageComplete checks only the first three
 * fields.
 */
package com.jaltarix.passwear.common;

import android.os.Parcel;
import android.os.Parcelable;

public class WearableMessage implements Parcelable {

    // Rebuilds a message from the fields written by writeToParcel
    public static final Parcelable.Creator<WearableMessage> CREATOR = new Parcelable.Creator<WearableMessage>() {
        public WearableMessage createFromParcel(Parcel in) {
            WearableMessage message = new WearableMessage();
            message.guid = in.readString();
            message.type = in.readString();
            message.payload = in.readString();
            message.signature = in.readString();
            return message;
        }

        public WearableMessage[] newArray(int size) {
            return new WearableMessage[size];
        }
    };
    // Message data fields
    private String guid;
    private String type;
    private String payload;
    private String signature;

    public WearableMessage() {
        this.guid = null;
        this.type = null;
        this.payload = null;
        this.signature = null;
    }

    public WearableMessage(String msgString) {
        // A string with fewer than three parts is refused, as the transports expect of a string
        // that is no message; a fifth part or more leaves signature unset.
        String[] msgData = msgString.split(":");
        // split drops trailing empty strings, so "g:OPEN:" gives two parts and is refused.
        if (msgData.length < 3)
            throw new IllegalArgumentException("Not a message: " + msgString);
        this.guid = msgData[0];
        this.type = msgData[1];
        this.payload = msgData[2];
        if (msgData.length == 4)
            this.signature = msgData[3];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // This order must match the reads in CREATOR, because Parcel values are read back by
        // position.
        outParcel.writeString(this.guid);
        outParcel.writeString(this.type);
        outParcel.writeString(this.payload);
        outParcel.writeString(this.signature);

    }

    public String getGuid() {
        return guid;
    }

    public Crypto.MessageType getType() {
        Crypto.MessageType type = Crypto.MessageType.INVALID;
        // The match is exact and case-sensitive, so "open" stays INVALID; a null type makes the
        // switch throw NullPointerException.
        switch(this.type) {
            case "OPEN": type = Crypto.MessageType.OPEN; break;
            case "PROV": type = Crypto.MessageType.PROV; break;
            case "RPRV": type = Crypto.MessageType.RPRV; break;
            case "AUTH": type = Crypto.MessageType.AUTH; break;
            case "DONE": type = Crypto.MessageType.DONE; break;
            case "SETD": type = Crypto.MessageType.SETD; break;
            case "GETD": type = Crypto.MessageType.GETD; break;
        }
        return type;
    }

    public String getTypeString() { return this.type; }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isMessageComplete() {
        // Signature is not checked, so a message parsed from three parts counts as complete.
        return guid != null && type != null && payload != null;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setType(Crypto.MessageType type) {
        // Stores the enum name, so AUTH becomes "AUTH", which getType maps back.
        this.type = type.name();
    }

    public void setTypeString(String type) {
        this.type = type;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        // Null fields print as "null", so an unsigned message ends in ":null", and parsing that
        // text back gives a signature of "null".
        return
                guid +
                ":" +
                type +
                ":" +
                payload +
                ":" +
                signature;
    }
}
