/*
 * Keeps the app-wide key-value properties in a properties file named by FILENAME, handing each
 * load and save to PropertiesStorage with the Context given at construction, so every instance
 * built this way reads and writes the same file.
 */
package com.jaltarix.passwear.storage;

import android.content.Context;

import com.jaltarix.passwear.common.PropertiesStorage;

import java.util.Properties;

/**
 * Implementation of the GlobalStorage interface using Properties
 */
public class PersistentGlobalStorage implements GlobalStorage {
    public static final String FILENAME = "globalStorage";

    private Context context;
    private PropertiesStorage storage = new PropertiesStorage(FILENAME);

    public PersistentGlobalStorage(Context context) {
        this.context = context;
    }

    @Override
    public Properties load() {
        return storage.loadProperties(context);
    }

    @Override
    public void save(Properties global) {
        storage.storeProperties(context, global);
    }
}
