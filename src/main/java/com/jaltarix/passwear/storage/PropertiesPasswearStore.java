/*
 * Stores each Slot as a JSON string in a properties file, keyed by the slot's guid. Slots are
 * written through writeSlot and read back with Jackson, which injects this store into each Slot so
 * a loaded slot can save itself back through updateSlot. The store allows at most four entries,
 * and clear removes the whole file.
 */
package com.jaltarix.passwear.storage;

import android.content.Context;

import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltarix.passwear.common.PropertiesStorage;

import java.io.IOException;
import java.io.StringWriter;

/**
 * PasswearStore implementation in top of PropertiesStorage
 */
public class PropertiesPasswearStore implements PasswearStore {

    private static final String STORAGE = "storage";

    private Context context;
    private PropertiesStorage propertiesStorage;
    private ObjectMapper mapper;
    /**
     * Carries this store into Slot's injected constructor parameter during reading.
     */
    private InjectableValues values;

    public PropertiesPasswearStore(Context context) {
        this(context, new PropertiesStorage(STORAGE), new ObjectMapper());
    }

    public PropertiesPasswearStore(Context context, PropertiesStorage propertiesStorage, ObjectMapper objectMapper) {
        this.context = context;
        this.propertiesStorage = propertiesStorage;

        this.mapper = objectMapper;
        // Registers this store under the PasswearStore type, matching the @JacksonInject parameter
        // of Slot's creator.
        this.values = new InjectableValues.Std().addValue(PasswearStore.class, this);
    }

    @Override
    public boolean hasSlot(String guid) {
        return propertiesStorage.getProperty(context, guid) != null;
    }

    @Override
    public Slot createSlot(String id) throws NoAvailableSlotException, SlotAlreadyExistsException, IOException {
        // The capacity check runs before the duplicate check, so with four entries already stored
        // even an existing id raises NoAvailableSlotException; with three stored, a new id is
        // accepted and the count becomes four.
        if (propertiesStorage.size(context) >= 4)
            throw new NoAvailableSlotException();

        if (hasSlot(id))
            throw new SlotAlreadyExistsException();

        Slot slot = new Slot(this);
        slot.setGuid(id);

        writeSlot(slot);

        return slot;
    }

    @Override
    public Slot getSlot(String guid) throws IOException, SlotNotFoundException {
        String data;

        try {
            data = propertiesStorage.getProperty(context, guid);
            // A missing guid gives null data; any NullPointerException from the lookup or the
            // parse is reported as SlotNotFoundException.
            return mapper.reader(Slot.class).with(values).readValue(data);
        } catch (NullPointerException npe) {
            throw new SlotNotFoundException();
        }
    }

    @Override
    public void updateSlot(Slot slot) throws SlotNotFoundException, IOException {
        // The existence check keeps updateSlot from ever creating a new entry.
        if (!hasSlot(slot.getGuid())) throw new SlotNotFoundException();

        writeSlot(slot);
    }

    @Override
    public boolean clear() throws IOException {
        // Deletes the app-private file named STORAGE, the name the default constructor passes to
        // PropertiesStorage, and returns whether the deletion succeeded.
        return context.deleteFile(STORAGE);
    }

    /**
     * Serializes the slot's getter properties to JSON and writes them under its guid, replacing
     * any earlier value.
     */
    private void writeSlot(Slot slot) throws IOException {
        StringWriter writer = new StringWriter();
        mapper.writeValue(writer, slot);

        propertiesStorage.updateProperty(context, slot.getGuid(), writer.toString());
    }
}
