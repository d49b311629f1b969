/*
 * Session view of a device: its metadata, its connection state, and keys looked up by number or by
 * name.
 */
package com.solmetro.daf;

public interface DASession {
    public DAMetaData getInfo();
    
    public boolean isConnected();
    
    public int getKeyCount();
    
    public DAKey getKey(int id);
    
    public DAKey getKey(String name);
}
