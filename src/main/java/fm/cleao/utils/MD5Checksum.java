/*
 * Computes the MD5 digest of a file's bytes and returns it as hex text through
 * Strings.digestToHex; any I/O or digest exception passes to the caller.
 */
package fm.cleao.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {

    private static byte[] createChecksum(String filename) throws Exception {
        InputStream fis =   new FileInputStream(filename);

        try {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;

            // Reads 1024-byte chunks until read returns -1, so the file never sits whole in
            // memory; an empty file gives the digest of zero bytes.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while(numRead != -1);

            return complete.digest();
        } finally {
            fis.close();
        }
    }

    public static String getMD5Checksum(String filename) throws Exception {
        return Strings.digestToHex(createChecksum(filename));
    }
}
