package com.solmetro.daf;

/* DADevice represents an abstract data authority device which can be
 * managed by the DADP drivers. It can create a new DASession object
 * via its "createSession()" method.
 */
public interface DADevice {
    public DAMetaData getInfo();
    
    public DASession createSession(byte[] authToken) throws DAError;
}
