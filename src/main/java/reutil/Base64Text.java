/*
 * Strips every whitespace character from Base64 text and turns null into empty text.
 */
package reutil;

/** Base64 text as found in XML: line breaks and spaces are not part of the value. */
public class Base64Text
{
    public static String normalize(String s)
    {
        return s == null ? "" : s.replaceAll("\\s", "");
    }
}
