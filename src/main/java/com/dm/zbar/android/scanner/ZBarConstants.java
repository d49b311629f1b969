/*
 * String keys for the Intent extras the scanner activity reads and writes; each constant's value
 * equals its own name.
 */
package com.dm.zbar.android.scanner;

/**
 * Interface fields are implicitly public static final, so implementing this interface brings the
 * keys into scope unqualified.
 */
public interface ZBarConstants {
    static final String SCAN_MODES = "SCAN_MODES";
    static final String VALIDATOR = "VALIDATOR";
    static final String TEXT = "TEXT";
    static final String EA_MESSAGE = "EA_MESSAGE";
    static final String EA_ICON = "EA_ICON";
    static final String SCAN_RESULT = "SCAN_RESULT";
    static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
    static final String ERROR_INFO = "ERROR_INFO";
    static final String SHOW_CANCEL = "SHOW_CANCEL";
}
