/*
 * Serializable check on scanned text, so an implementation can travel inside an Intent extra.
 */
package com.dm.zbar.android.scanner;

import java.io.Serializable;

public interface ScanValidator extends Serializable
{
    boolean validate(String scanned);
}
