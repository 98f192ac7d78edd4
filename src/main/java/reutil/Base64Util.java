/*
 * Encodes bytes as standard Base64 text with no line breaks.
 */
package reutil;

import java.util.Base64;

public class Base64Util
{
    public static String encode(byte[] b)
    {
        return Base64.getEncoder().encodeToString(b);
    }
}
