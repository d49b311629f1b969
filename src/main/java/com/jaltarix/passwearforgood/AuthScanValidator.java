/*
 * Checks scanned QR text against the stored secret key. The text must be a Base64 key followed by
 * ":AUTH", and it passes when Crypto.validateSkey returns anything but -1 for the stored key, the
 * scanned key and the given iteration count.
 */
package com.jaltarix.passwearforgood;

import android.util.Base64;

import com.dm.zbar.android.scanner.ScanValidator;
import com.jaltarix.passwear.common.Crypto;

public class AuthScanValidator implements ScanValidator {

    private final String secretKey;
    private final int iterations;

    public AuthScanValidator(String secretKey, int iterations) {
        this.secretKey = secretKey;
        this.iterations = iterations;
    }

    @Override
    public boolean validate(String text) {
        boolean result = false;
        try {
            if (text.endsWith(":AUTH")) {
                // Drops the five-character suffix, e.g. "xyz=:AUTH" becomes "xyz=".
                byte[] mKey = Base64.decode(text.substring(0, text.length() - 5), Base64.NO_WRAP);
                byte[] sKey = Base64.decode(secretKey, Base64.NO_WRAP);

                Crypto.Hashbytes mKeyHashbytes = Crypto.Utils.newHashbytes(mKey);
                Crypto.Hashbytes sKeyHashbytes = Crypto.Utils.newHashbytes(sKey);

                if (Crypto.SINGLETON.validateSkey(sKeyHashbytes, mKeyHashbytes, iterations) != -1) {
                    result = true;
                }

            }
        } catch (Exception e) {
            // Any exception, such as bad Base64 or a null text, leaves the result false.
            e.printStackTrace();
        }
        return result;
    }
}
