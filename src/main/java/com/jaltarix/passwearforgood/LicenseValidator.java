/*
 * Checks that a licence string is a hex-encoded SHA256withRSA signature over the user's email,
 * verified with the public key bundled as /assets/public-key.der.
 */
package com.jaltarix.passwearforgood;

import com.dm.zbar.android.scanner.ScanValidator;
import com.google.common.io.ByteStreams;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Verifies that a scan result is licensed
 */
public class LicenseValidator implements ScanValidator {

    // Algorithm/schem used for signature, public key and digest statndard
    public static final String ALGO = "RSA";
    public static final String MD = "SHA256";

    // Charset used to convert String into bytes.
    private static final String CHARSET_NAME = "ISO-8859-1";

    // Public key loaded from file.
    private static final PublicKey PUK;

    private final String email;

    static {
        try {
            // Any failure reading or parsing the key aborts class initialization, so the class
            // cannot be used without a valid key resource.
            byte[] publicKeyDer = ByteStreams.toByteArray(LicenseValidator.class.getResourceAsStream("/assets/public-key.der"));
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyDer);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGO);
            PUK = keyFactory.generatePublic(pubKeySpec);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public LicenseValidator(String email){
        this.email = email;
    }

    @Override
    public boolean validate(String license) {
        return checkLicense(email, license);
    }

    private static boolean checkLicense(String emailAddress, String license) {

        boolean result = false;

        try {
            Signature sig = Signature.getInstance(MD + "with" + ALGO);
            sig.initVerify(PUK);
            // The email is verified as ISO-8859-1 bytes, so the signature must have been made over
            // the same encoding.
            sig.update(emailAddress.getBytes(CHARSET_NAME));
            // The licence text is hex-decoded before verifying; for example, "0aff" gives bytes
            // 0x0a 0xff. Odd-length or non-hex text throws, and the method returns false.
            result = sig.verify(Hex.decodeHex(license.toCharArray()));

        } catch (Exception e)
        {
            System.err.println(e.getMessage());
        }

        return result;
    }
}
