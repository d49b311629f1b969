/*
 * Identifies an algorithm by an object identifier held as raw bytes. Equality is by value over
 * those bytes, so mechanisms can be compared and used as map or set keys. Preset holds shared
 * named instances for common HMAC, AES, RSA and ECDSA variants.
 */
package com.solmetro.daf;

import java.util.Arrays;

/* DAMechanism represents a particular algorithm and mode
 */
public class DAMechanism {
    /**
     * Stored and returned without copying, so changes to the caller's array alter this mechanism
     * and its hash code.
     */
    private final byte[] oid;
    
    public DAMechanism(byte[] oid) {
        this.oid = oid;
    }
    
    public byte[] getOid() { return this.oid; }
    
    @Override
    public boolean equals(Object m) {
        // Compares bytes, not array identity, so two mechanisms built from separate arrays with
        // equal contents are equal. A null argument fails the instanceof test and gives false, and
        // two null oids compare equal.
        return m instanceof DAMechanism && Arrays.equals(((DAMechanism) m).oid, this.oid);
    }

    @Override
    public int hashCode() {
        // Hashes array contents to match equals, which keeps HashMap and HashSet lookups
        // consistent; a null oid hashes to 0.
        return Arrays.hashCode(this.oid);
    }
    
    /**
     * The fields are public and non-final, so assigning to one replaces that preset for every
     * user. Comparisons against a preset should use equals, because DAMessage.build creates a
     * fresh mechanism from bytes.
     */
    public static class Preset {
        public static DAMechanism hmacWithSHA224 =      new DAMechanism(new byte[] { });
        public static DAMechanism hmacWithSHA256 =      new DAMechanism(new byte[] { });
        public static DAMechanism hmacWithSHA384 =      new DAMechanism(new byte[] { });
        public static DAMechanism hmacWithSHA512 =      new DAMechanism(new byte[] { });
    
        public static DAMechanism aes128_CBC =          new DAMechanism(new byte[] { });
        public static DAMechanism aes192_CBC =          new DAMechanism(new byte[] { });
        public static DAMechanism aes256_CBC =          new DAMechanism(new byte[] { });
        public static DAMechanism aes128_GCM =          new DAMechanism(new byte[] { });
        public static DAMechanism aes192_GCM =          new DAMechanism(new byte[] { });
        public static DAMechanism aes256_GCM =          new DAMechanism(new byte[] { });
    
        public static DAMechanism sha1WithRSAEncryption =   new DAMechanism(new byte[] { });
        public static DAMechanism sha224WithRSAEncryption = new DAMechanism(new byte[] { });
        public static DAMechanism sha256WithRSAEncryption = new DAMechanism(new byte[] { });
        public static DAMechanism sha384WithRSAEncryption = new DAMechanism(new byte[] { });
        public static DAMechanism sha512WithRSAEncryption = new DAMechanism(new byte[] { });
    
        public static DAMechanism ecdsa_with_SHA224 =   new DAMechanism(new byte[] { });
        public static DAMechanism ecdsa_with_SHA256 =   new DAMechanism(new byte[] { });
        public static DAMechanism ecdsa_with_SHA384 =   new DAMechanism(new byte[] { });
        public static DAMechanism ecdsa_with_SHA512 =   new DAMechanism(new byte[] { });
       
        public static DAMechanism rsaEncryption =       new DAMechanism(new byte[] { });
        public static DAMechanism RSAES_OAEP =          new DAMechanism(new byte[] { });
        public static DAMechanism RSASSA_PSS =          new DAMechanism(new byte[] { });
    }
}
