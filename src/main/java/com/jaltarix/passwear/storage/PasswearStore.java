package com.jaltarix.passwear.storage;

import java.io.IOException;

/**
 * Abstraction layer for storage implementation
 */
public interface PasswearStore {
    /**
     * Common base so callers can catch every slot failure at once; each subtype adds no fields and
     * carries no message.
     */
    class SlotException extends Exception { }

    /**
     * Thrown when creating a slot whose id is already stored.
     */
    class SlotAlreadyExistsException extends SlotException { }

    /**
     * Thrown when reading or updating an id that has no stored entry.
     */
    class SlotNotFoundException extends SlotException { }

    /**
     * Thrown when creating a slot while the store is already at its slot limit.
     */
    class NoAvailableSlotException extends SlotException { }

    /**
     * Checks if an entry with Id (guid) exists in this storage
     * @param id identifier of an entry
     * @return true if an entry exists, false if an entry doesn't exists
     */
    boolean hasSlot(String id);

    /**
     * Creates a {@link Slot} with the given GUID and stores it
     *
     * @param guid to insert to on success
     * @return Slot with the GUID field set
     * @throws NoAvailableSlotException when all possible slots are used
     * @throws SlotAlreadyExistsException when a slot with the same ID is present
     */
    Slot createSlot(String guid) throws NoAvailableSlotException, SlotAlreadyExistsException, IOException;

    /**
     * Retrieves the PasswearSlot from the storage
     *
     * @param guid Slot ID
     * @return slot with guid
     * @throws SlotNotFoundException if slot with guid is not found
     */
    Slot getSlot(String guid) throws SlotNotFoundException, IOException;

    /**
     * Updates a PasswearSlot (iterations, key) only if already exists
     *
     * @param slot PasswearSlot, with GUID set
     * @throws SlotNotFoundException if no slot with the slot's GUID exists
     */
    void updateSlot(Slot slot) throws SlotNotFoundException, IOException;

    /**
     * Clears all slots data
     *
     * @return true if all clear, false otherwise
     * @throws IOException when slot data cannot be cleared
     */
    boolean clear() throws IOException;
}
