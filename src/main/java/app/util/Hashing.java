/*
 * Returns the one-shot digest of data under the named algorithm, such as MD5_ALGORITHM, or null if
 * the algorithm is unknown or anything throws.
 */
package app.util;

import java.security.MessageDigest;

public class Hashing
{
    public static final String MD5_ALGORITHM = "MD5";

    public static byte[] digest2(String algorithm, byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return md.digest(data);
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return null;
        }
    }
}
