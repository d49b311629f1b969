package com.jaltarix.passwear.storage;

import java.util.Properties;

/**
 * KISS Abstraction to main storage of key-value pairs shared across
 * all application activities
 */
public interface GlobalStorage {
    /**
     * Names the keys callers use in the shared properties; KEY_UUID is the only one defined here.
     */
    public enum Key {
        KEY_UUID
    };

    /**
     * Saves the global properties to storage
     *
     * @param global properties object to store
     */
    void save(Properties global);

    /**
     * Loads the global properties from storage
     *
     * @return complete properties map
     */
    Properties load();

}
