package com.solmetro.daf;

/* DAKey is one key of a DASession. Its metadata tells what it offers
 * (STORAGE, READ_WRITE, SYMM_SIGN, SMIME_DECRYPT, ...); the operations
 * it does not offer throw DAError.
 */
public interface DAKey {
    public DAMetaData getInfo();
    
    public DAMechanism[] getMechanisms();
    
    public void encrypt(DAMessage msg) throws DAError;
    
    public void decrypt(DAMessage msg) throws DAError;
    
    public void sign(DAMessage msg) throws DAError;
    
    public void verify(DAMessage msg) throws DAError;
    
    /**
     * The data of a STORAGE key. A key that does not offer storage throws DAError here, as it does
     * for any other operation it lacks.
     */
    public byte[] getData() throws DAError;
    
    public void setData(byte[] data) throws DAError;
    
    public void generateMaterial() throws DAError;
}
