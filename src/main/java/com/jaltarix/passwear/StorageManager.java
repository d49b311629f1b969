/*
 * Keeps one process-wide pair of storage objects, a property-backed store and a persistent global
 * store, both built from a Context. init must run before either getter, which throws
 * IllegalStateException until then.
 */
package com.jaltarix.passwear;

import android.content.Context;

import com.jaltarix.passwear.storage.GlobalStorage;
import com.jaltarix.passwear.storage.PasswearStore;
import com.jaltarix.passwear.storage.PersistentGlobalStorage;
import com.jaltarix.passwear.storage.PropertiesPasswearStore;

public class StorageManager
{
  private static PasswearStore storage;
  private static GlobalStorage globalStorage;

  /**
   * Repeated calls are harmless because each field is set only while null, so later contexts are
   * ignored and the first instances stay.
   */
  public static final synchronized void init(Context context)
  {
    if (storage == null)
    {
      storage = new PropertiesPasswearStore(context);
    }

    if (globalStorage == null)
    {
      globalStorage = new PersistentGlobalStorage(context);
    }
  }

  /**
   * Fails immediately when init was skipped, rather than handing callers a null store.
   */
  public final static PasswearStore getStorage()
  {
    if (storage != null)
    {
      return storage;
    }
    else
    {
      throw new IllegalStateException("Storage has not been initialised, call init(context) first");
    }
  }

  public final static GlobalStorage getGlobalStorage()
  {
    if (globalStorage != null)
    {
      return globalStorage;
    }
    else
    {
      throw new IllegalStateException("Storage has not been initialised, call init(context) first");
    }
  }

}
