/*
 * Reads an attribute, keyed by DAAttrib, as raw bytes, a flag or text.
 */
package com.solmetro.daf;

public interface DAMetaData {
    
    public byte[] getData(DAAttrib attr);
    
    public Boolean getFlag(DAAttrib attr);
    
    public String getString(DAAttrib attr);
}
