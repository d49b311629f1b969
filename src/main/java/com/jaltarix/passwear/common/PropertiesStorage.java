/*
 * Keeps string key-value pairs in a private app file named by storage, read and written in
 * java.util.Properties format through the given Android Context. Every read or update loads the
 * whole file afresh, and an update writes it all back, so nothing is cached between calls. The
 * four public accessors are synchronized on the instance, so their load-and-store steps do not
 * interleave through one instance. loadProperties and storeProperties themselves are not
 * synchronized.
 */
package com.jaltarix.passwear.common;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertiesStorage {

    private final String storage;

    public PropertiesStorage(String storage) {
        this.storage = storage;
    }

    public synchronized void updateProperty(Context context, String key, String value) {
        Properties properties = loadProperties(context);
        // A null value removes the key instead of storing it, because Properties rejects null
        // values.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        storeProperties(context, properties);
    }

    public synchronized String getProperty(Context context, String key) {
        Properties properties = loadProperties(context);
        return properties.getProperty(key);
    }

    public synchronized String getProperty(Context context, String key, String defaultValue) {
        Properties properties = loadProperties(context);
        return properties.getProperty(key, defaultValue);
    }

    public synchronized int size(Context context) {
        Properties properties = loadProperties(context);
        return properties.size();
    }

    public Properties loadProperties(Context context) {
        Properties properties = new Properties();
        FileInputStream fis = null;
        try {
            // A missing file, for example before the first store, yields an empty Properties;
            // other errors are printed and whatever was loaded so far is returned.
            fis = context.openFileInput(storage);
            properties.load(fis);
        } catch (FileNotFoundException e) {
            // Do nothing
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    public void storeProperties(Context context, Properties properties) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces the whole file; write errors are only printed, so callers get
            // no sign of failure.
            fos = context.openFileOutput(storage, Context.MODE_PRIVATE);
            properties.store(fos, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
