/*
 * Bridges Java types to a native library loaded under the name "Crypto". The library signs
 * messages, validates signatures and keys, and encrypts or decrypts 64-byte hash values.
 * Fixed-size holders of 16, 64 and 80 bytes wrap the raw arrays, and Utils fills them by copying.
 * The public methods on the single SINGLETON value unwrap those holders and turn the UUID and
 * payload into US-ASCII bytes and the message type into its number. They then call the private
 * native counterparts, which return Result pairs; the encrypt and decrypt wrappers turn a
 * next-iterations value of -1 into an absent Optional.
 */
package com.jaltarix.passwear.common;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Defines encryption
 */

public enum Crypto {
    /**
     * The only instance of the enum; callers must reach every native method through it, because
     * those methods are instance methods.
     */
    SINGLETON;

    /**
     * Holds a 16-byte signature; getData hands out the backing array itself, so writes through it
     * change the signature, which is how Utils.newSignature fills it.
     */
    public static class Signature {
        private final byte[] data = new byte[16];

        public byte[] getData() {
            return data;
        }
    }

    public static class Hashbytes {
        /**
         * Size of every Hashbytes array; newSecureRandomHashbytes asks for exactly this many
         * random bytes.
         */
        public static final int LENGTH = 64;
        private final byte[] data = new byte[LENGTH];

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Holds the 80-byte form that encryptHashbytes returns for a 64-byte Hashbytes and that the
     * decrypt methods take back.
     */
    public static class EncryptedHashbytes {
        private final byte[] data = new byte[80];

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Each constant carries the number sent to the native code in place of the enum;
     * WearableMessage maps type strings of the same names onto these, with INVALID for any other
     * text.
     */
    public enum MessageType {
        INVALID(0),
        OPEN(1),
        PROV(2),
        RPRV(3),
        AUTH(4),
        DONE(5),
        SETD(6),
        GETD(7);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Names looked up in the native library by getConstant, where the constant's own name is the
     * lookup key.
     */
    public enum Constant {
        SKEY_PROV_ITERATIONS,
        SKEY_ITERATIONS
    }

    public static class Payload {
        private final String data;
        public final static int CHARACTER_LIMIT = 110;

        /**
         * Longer strings are cut to their first 110 characters, so a 150-character payload keeps
         * characters 0 to 109; null stays null.
         */
        public Payload(String data) {
            if(data != null && data.length() > CHARACTER_LIMIT) {
                this.data = data.substring(0, CHARACTER_LIMIT);
            } else {
                this.data = data;
            }
        }

        public String getData() {
            return data;
        }

        @Override
        public String toString() {
            // String.valueOf turns a null payload into the text "null", and that text is what the
            // signing wrappers encode.
            return String.valueOf(data);
        }
    }

    /**
     * Pairs native output bytes with an iteration count; the encrypt and decrypt wrappers read a
     * nextIterations of -1 as failure.
     */
    public static class Result {
        public int nextIterations;
        public byte[] bytes;

        public Result(byte[] bytes, int nextIterations) {
            this.bytes = bytes;
            this.nextIterations = nextIterations;
        }
    }

    public static class Utils {

        /**
         * Copies the first 64 bytes of hash and ignores any extra; a shorter array makes
         * System.arraycopy throw IndexOutOfBoundsException.
         */
        public static Hashbytes newHashbytes(byte[] hash) {
            Hashbytes hashbytes = new Hashbytes();
            byte[] hashbytesArray = hashbytes.getData();
            System.arraycopy(hash, 0, hashbytesArray, 0, hashbytesArray.length);
            return hashbytes;
        }
        /**
         * Same copy as newHashbytes but of the first 80 bytes.
         */
        public static EncryptedHashbytes newEncryptedHashbytes(byte[] hash) {
            EncryptedHashbytes hashbytes = new EncryptedHashbytes();
            byte[] hashbytesArray = hashbytes.getData();
            System.arraycopy(hash, 0, hashbytesArray, 0, hashbytesArray.length);
            return hashbytes;
        }

        /**
         * Same copy but of the first 16 bytes.
         */
        public static Signature newSignature(byte[] hash) {
            Signature signature = new Signature();
            byte[] signatureBytes = signature.getData();
            System.arraycopy(hash, 0, signatureBytes, 0, signatureBytes.length);
            return signature;
        }

        public static Hashbytes newSecureRandomHashbytes() {
            return newHashbytes(generateSecureRandomBytes(Hashbytes.LENGTH));
        }

        /**
         * Takes the bytes from the encoding of an AES key of len * 8 bits, so 64 bytes requests a
         * 512-bit key; if AES is unavailable the stack trace is printed and null is returned.
         */
        public static byte[] generateSecureRandomBytes(int len) {
            byte[] bytes = null;
            SecureRandom secureRandom = new SecureRandom();
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(len * 8, secureRandom);
                SecretKey secretKey = keyGen.generateKey();
                bytes = secretKey.getEncoded();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return bytes;
        }
    }

    private static final String CHAR_SET = "US-ASCII";

    static {
        try {
            // Every native method below needs this library; a load failure is rethrown, so
            // initializing the enum fails with that error.
            System.loadLibrary("Crypto");
        } catch (UnsatisfiedLinkError e) {
            throw e;
        }
    }

    /**
     * Java counterpart of generateSecureRandomBytesC that delegates to Utils.
     */
    public byte[] generateSecureRandomBytesJava(int len) {
        return Utils.generateSecureRandomBytes(len);
    }

    public native byte[] generateSecureRandomBytesC(int len);

    private native Result createSignature(byte[] guid, int msgType, byte[] payload, byte[] hash, int iterations);

    public Result createSignature(UUID guid, MessageType msgType, Payload payload, Hashbytes hash, int iterations) {
        try {
            // The UUID is sent as its 36-character text form in US-ASCII, not as 16 raw bytes, and
            // the payload goes through Payload.toString.
            return createSignature(guid.toString().getBytes(CHAR_SET), msgType.getValue(), payload.toString().getBytes(CHAR_SET), hash.getData(), iterations);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support US-ASCII, so this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    private native int validateSignature(byte[] signature, byte[] guid, int msgType, byte[] payload, byte[] hash, int iterations);

    public int validateSignature(Signature signature, UUID guid, MessageType msgType, Payload payload, Hashbytes hash, int iterations) {
        try {
            // Arguments are encoded exactly as in createSignature, with the signature's 16 bytes
            // added in front.
            return validateSignature(signature.getData(), guid.toString().getBytes(CHAR_SET), msgType.getValue(), payload.toString().getBytes(CHAR_SET), hash.getData(), iterations);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private native int validateSignatureWithDrift(byte[] signature, byte[] guid, int msgType, byte[] payload, byte[] hash, int iterations, int drift);

    public int validateSignatureWithDrift(Signature signature, UUID guid, MessageType msgType, Payload payload, Hashbytes hash, int iterations, int drift) {
        try {
            // Same encoding as validateSignature; drift is passed to the native code unchanged.
            return validateSignatureWithDrift(signature.getData(), guid.toString().getBytes(CHAR_SET), msgType.getValue(), payload.toString().getBytes(CHAR_SET), hash.getData(), iterations, drift);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private native int validateSkey(byte[] secretKey, byte[] msgKey, int iterations);

    public int validateSkey(Hashbytes secretKey, Hashbytes msgKey, int iterations) {
        return validateSkey(secretKey.getData(), msgKey.getData(), iterations);
    }

    private native Result createSkey(byte[] skey, byte[] secretKey, int iterations);

    public Result createSkey(Hashbytes secretKey, int iterations) {
        // A newly allocated 64-byte array is passed as the first native argument, and the returned
        // Result comes from the native side.
        Hashbytes skey = new Hashbytes();
        return createSkey(skey.getData(), secretKey.getData(), iterations);
    }

    private native Result encryptHashbytes(byte[] hash, byte[] skeySecret, int iterations);

    public Optional<EncryptedHashbytes> encryptHashbytes(Hashbytes hash, Hashbytes skeySecret, int iterations) {
        Result result = encryptHashbytes(hash.getData(), skeySecret.getData(), iterations);
        // A nextIterations of -1 yields absent; otherwise the first 80 returned bytes are copied
        // into a new EncryptedHashbytes.
        return result.nextIterations != -1 ? Optional.of(Utils.newEncryptedHashbytes(result.bytes)) : Optional.<EncryptedHashbytes>absent();
    }

    private native Result decryptHashbytes(byte[] encryptedHash, byte[] skeySecret, int iterations);

    public Optional<Hashbytes> decryptHashbytes(EncryptedHashbytes encryptedHash, Hashbytes skeySecret, int iterations) {
        Result result = decryptHashbytes(encryptedHash.getData(), skeySecret.getData(), iterations);
        // Same -1 check; on success the first 64 returned bytes become a new Hashbytes.
        return result.nextIterations != -1 ? Optional.of(Utils.newHashbytes(result.bytes)) : Optional.<Hashbytes>absent();
    }

    private native Result decryptHashbytesWithDrift(byte[] encryptedHash, byte[] skeySecret, int iterations, int drift);

    public Optional<Hashbytes> decryptHashbytesWithDrift(EncryptedHashbytes encryptedHash, Hashbytes skeySecret, int iterations, int drift) {
        Result result = decryptHashbytesWithDrift(encryptedHash.getData(), skeySecret.getData(), iterations, drift);
        return result.nextIterations != -1 ? Optional.of(Utils.newHashbytes(result.bytes)) : Optional.<Hashbytes>absent();
    }

    private native int getDefinition(String definition);

    public int getConstant(Constant constant) {
        // SKEY_ITERATIONS, for example, is sent as that exact string, and the native int is
        // returned as is.
        return getDefinition(constant.name());
    }
}
