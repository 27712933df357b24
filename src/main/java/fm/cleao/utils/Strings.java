package fm.cleao.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers: digests as hex and the empty test.
 */
public class Strings {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Strings() {
    }

    /**
     * Returns the digest of the bytes with the named algorithm ("MD5", "SHA-1", ...), or null
     * when the platform has no such algorithm.
     */
    public static byte[] getChecksum(byte[] bytes, String algorithm) {
        try {
            // Each call gets a new MessageDigest, so concurrent calls share no digest state.
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Lower-case hex, two digits a byte; null for a null digest.
     */
    public static String digestToHex(byte[] digest) {
        if (digest == null) {
            return null;
        }
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // The shift sign-extends a negative byte, and the mask keeps only the high nibble. For
            // example, byte 0xA5 (-91) gives 'a' here and '5' below.
            out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[digest[i] & 0xf];
        }
        return new String(out);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
