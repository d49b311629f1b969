/*
 * Numeric attribute identifiers for metadata lookups, grouped in ranges: data-authority fields
 * from 0, device and session fields from 1000, API flags from 1100 and keys from 2100.
 */
package com.solmetro.daf;

public enum DAAttrib {
    // DataAuthority
    NAME(0),
    SERIAL(2),
    // Devices
    HARDWARE(1000),
    PROTECTED_PATH(1002),
    AUTHENTIC_PATH(1003),
    // Session
    PASSWORD_AUTH(1004),
    // API flags
    SMIME_SIGN(1100),
    SMIME_DECRYPT(1101),
    USER_AUTHENTICATE(1102),
    TLS_CLIENT_AUTH(1103),
    READ_WRITE(1104),
    STORAGE(1105),
    SYMM_CRYPT(1106), 
    SYMM_SIGN(1107), 
    // Keys
    CERTIFICATE(2100);

    private final int value;

    DAAttrib(int v) { value = v; }
    
    public int getValue() { return value; }
    
    /**
     * Scans all constants in turn and returns null for an unused number; for example, 1001 falls
     * between HARDWARE and PROTECTED_PATH and yields null.
     */
    public static DAAttrib lookupByValue(int value) {
        for(DAAttrib x : values()) {
            if(x.getValue() == value) { return x; }
        }
        return null;
    }
}
