/*
 * Accepts a scanned code as a provisioning request only when its text ends with ":PROV".
 */
package com.jaltarix.passwearforgood;

import com.dm.zbar.android.scanner.ScanValidator;

public class ProvScanValidator implements ScanValidator {
    @Override
    public boolean validate(String request) {
        return request.endsWith(":PROV");
    }
}
