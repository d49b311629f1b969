/*
 * Holds one slot's guid, name, auth type, key bytes, data bytes and remaining iteration count, and
 * is converted to and from JSON by Jackson. Each Slot keeps the PasswearStore it came from, so
 * save and burn write changes back through updateSlot, which requires the guid to already be
 * stored. Equality and hashing cover the stored fields but not the store reference.
 */
package com.jaltarix.passwear.storage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;

import java.io.IOException;
import java.util.Arrays;

/**
 * Encapsulation of data used to hold an encrypted object's key and data bytes accessible only
 * with a matching AuthType
 *
 */
public class Slot {
    private static final String tag = "PFG.Slot";

    /**
     * Set once at construction and left out of equals, hashCode and the JSON.
     */
    private PasswearStore store;

    // used to identify the slot
    private String guid;
    private String name;

    private AuthType authType;

    private byte[] key;
    private byte[] data;

    private int iterations;

    /**
     * Jackson calls this creator with the injected store, then fills the other fields through the
     * setters.
     */
    @JsonCreator
    public Slot(@JacksonInject PasswearStore backingStore) {
        this.store = backingStore;
    }

    /**
     * Copies each field from the source slot; key and data arrays are shared by reference, not
     * duplicated, so changing one slot's array contents also changes the other's.
     */
    public Slot(PasswearStore backingStore, Slot slot) {
        this(backingStore);

        setAuthType(slot.getAuthType())
                .setKey(slot.getKey())
                .setGuid(slot.getGuid())
                .setData(slot.getData())
                .setIterations(slot.getIterations())
                .setName(slot.getName());
    }

    public void save() throws PasswearStore.SlotNotFoundException, IOException {
        store.updateSlot(this);
    }

    /**
     * Subtracts iters and saves the remainder, which must stay above zero; with 10 iterations,
     * burn(3) saves and returns 7, while burn(10) gives 0 and throws before anything changes. If
     * save fails, this object already holds the reduced count.
     */
    public int burn(int iters) throws PasswearStore.SlotNotFoundException, IOException {
        int result = getIterations() - iters;
        if (result <= 0) throw new IllegalStateException("Iterations can not drop below 0");

        setIterations(result).save();

        return result;
    }

    public String getGuid() {
        return guid;
    }

    public Slot setGuid(String id) {
        this.guid = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Slot setName(String name) {
        this.name = name;
        return this;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public Slot setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public byte[] getKey() {
        return key;
    }

    /**
     * Ignored so this derived value is not written to JSON and needs no setter when reading.
     */
    @JsonIgnore
    public Crypto.Hashbytes getHashBytesKey() {
        return Crypto.Utils.newHashbytes(key);
    }

    public Slot setKey(byte[] key) {
        this.key = key;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public Slot setData(byte[] data) {
        this.data = data;
        return this;
    }

    public int getIterations() {
        return iterations;
    }

    public Slot setIterations(int iterations) {
        this.iterations = iterations;
        return this;
    }

    /**
     * Compares every stored field, with key and data compared by array contents.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Slot slot = (Slot) o;

        if (iterations != slot.iterations)
            return false;
        if (guid != null ? !guid.equals(slot.guid) : slot.guid != null)
            return false;
        if (name != null ? !name.equals(slot.name) : slot.name != null)
            return false;
        if (authType != slot.authType)
            return false;
        if (!Arrays.equals(key, slot.key))
            return false;
        return Arrays.equals(data, slot.data);

    }

    /**
     * Combines the same fields as equals in the same order, so equal slots give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = guid != null ? guid.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (authType != null ? authType.hashCode() : 0);
        result = 31 * result + (key != null ? Arrays.hashCode(key) : 0);
        result = 31 * result + (data != null ? Arrays.hashCode(data) : 0);
        result = 31 * result + iterations;
        return result;
    }
}
