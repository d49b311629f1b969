/*
 * Checked exception carrying a Code from a fixed list, with the code's name as its message. Shared
 * instances exist for most codes, and callers that need to attach a cause build a new one.
 */
package com.solmetro.daf;

public class DAError extends Exception {
    private static final long serialVersionUID = -6892579536965886847L;

    public enum Code {
        Invalid,
        NoMemory,
        NotProvisioned,
        DeviceNotFound,
        NoMoreSessions,
        DeviceDisconnected,
        DeviceProtocolError,
        BadAuthToken,
        KeyNotFound,
        AttribNotFound,
        MechNotFound,
        VerifyFailed,
        NotImplemented,
    }
    
    /**
     * Shared instances are created once when the class loads, so their stack trace points there
     * rather than at the throw site; Invalid and NoMemory have no shared instance.
     */
    public static DAError NotProvisioned = new DAError(Code.NotProvisioned);
    
    public static DAError DeviceNotFound = new DAError(Code.DeviceNotFound);
    
    public static DAError NoMoreSessions = new DAError(Code.NoMoreSessions);
    
    public static DAError DeviceDisconnected = new DAError(Code.DeviceDisconnected);
    
    public static DAError DeviceProtocolError = new DAError(Code.DeviceProtocolError);
    
    public static DAError BadAuthToken = new DAError(Code.BadAuthToken);

    public static DAError KeyNotFound = new DAError(Code.KeyNotFound);
    
    public static DAError AttribNotFound = new DAError(Code.AttribNotFound);
    
    public static DAError MechNotFound = new DAError(Code.MechNotFound);

    public static DAError VerifyFailed = new DAError(Code.VerifyFailed);
    
    public static DAError NotImplemented = new DAError(Code.NotImplemented);
    
    private final Code code;
    
    public DAError(Code c) {
        super(c.name());
        
        this.code = c;
    }
    
    public DAError(Code c, Throwable cause) {
        super(c.name(), cause);
        
        this.code = c;
    }
    
    /**
     * Returns the enum ordinal, so the number depends on declaration order: Invalid is 0,
     * NotProvisioned is 2 and BadAuthToken is 7, and inserting or reordering Code constants
     * renumbers every later code.
     */
    public int getCode() { return this.code.ordinal(); }
}
