/*
 * Mutable holder for a mechanism, IV, plaintext and ciphertext, any of which may be null. build
 * fills all four at once, and toString lists only the non-null ones.
 */
package com.solmetro.daf;

/* DAMessage is used as both input and output for
 * several operations.
 */
public class DAMessage {
    private DAMechanism mech;
    private byte[] iv;
    private byte[] plaintext;
    private byte[] ciphertext;
    
    /**
     * A null mechoid leaves the mechanism null instead of wrapping it; the arrays are stored by
     * reference, not copied.
     */
    public static DAMessage build(byte[] plain, byte[] cipher, byte[] iv, byte[] mechoid) {
        DAMessage m = new DAMessage();
        
        m.setPlaintext(plain);
        m.setCiphertext(cipher);
        m.setIV(iv);
        m.setMechanism(mechoid != null ? new DAMechanism(mechoid) : null);
        
        return m;
    }
    
    public DAMechanism getMechanism()   { return this.mech;         }
    public byte[] getIV()               { return this.iv;           }
    public byte[] getPlaintext()        { return this.plaintext;    }
    public byte[] getCiphertext()       { return this.ciphertext;   }

    public void setMechanism(DAMechanism newMech)   { this.mech = newMech;         }
    public void setIV(byte[] newIV)                 { this.iv = newIV;             }
    public void setPlaintext(byte[] newPt)          { this.plaintext = newPt;      }
    public void setCiphertext(byte[] newCt)         { this.ciphertext = newCt;     }
    
    /**
     * Requires a non-null array because it reads bytes.length, and toString checks each field
     * before calling it. Each call ends with a space that separates it from the next field.
     */
    private void hexAppend(StringBuilder buf, String prefix, byte[] bytes) {
        buf.append(prefix);
        for(int i = 0; i < bytes.length; ++i) {
            buf.append(String.format("", bytes[i]));
        }
        buf.append(' ');
    }
    
    /**
     * Fields appear in a fixed order of mechanism, IV, plaintext and ciphertext, and the result
     * always starts with "<DAMessage " and ends with ">".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("<DAMessage ");
        if(this.mech != null)        { this.hexAppend(sb, "mech=", this.mech.getOid()); }
        if(this.iv != null)          { this.hexAppend(sb, "", this.iv);                 }
        if(this.plaintext != null)   { this.hexAppend(sb, "plaintext=", this.plaintext);     }
        if(this.ciphertext != null)  { this.hexAppend(sb, "ciphertext=", this.ciphertext);      }
        sb.append(">");
        
        return sb.toString();
    }
}
