/*
 * One static helper that doubles single quotes. Unlike SqlFormat.quote, it adds no surrounding
 * quotes and keeps null as null.
 */
package reutil;

/** Text made safe for a SQL literal that the caller quotes itself. */
public class StringEscaper {

    /** The text with each single quote doubled; null stays null. */
    public static String escapar(String s) {
        return s == null ? null : s.replace("'", "''");
    }
}
