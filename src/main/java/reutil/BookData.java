/*
 * Encodes bytes as Base64 and removes whitespace from Base64 text; unlike Base64Text.normalize,
 * normalizar needs non-null text.
 */
package reutil;

import java.util.Base64;

/** Base64 text of signatures. */
public class BookData {

    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** The Base64 text without the line breaks and blanks it may carry. */
    public static String normalizar(String base64) {
        return base64.replaceAll("\\s", "");
    }
}
