/*
 * A single static method that forwards to SqlFormat.idOrNull, so 0 gives NULL.
 */
package reutil;

/** {@link SqlFormat} under the name one caller uses. */
public class SqlUtil {

    public static String formatId(long n) {
        return SqlFormat.idOrNull(n);
    }
}
