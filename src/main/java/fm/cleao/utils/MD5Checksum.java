package fm.cleao.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {

    /**
     * Reads the whole file in 1 KB chunks; a read of 0 bytes is skipped and the loop ends only at
     * -1.
     */
    private static byte[] createChecksum(String filename) throws Exception {
        InputStream fis =   new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while(numRead != -1);

        fis.close();
        return complete.digest();
    }

    public static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        String result = "";

        for (byte value : b) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading one, so each
            // byte gives two digits: 0x0a becomes "10a" then "0a".
            result += Integer.toString( ( value & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }
}
