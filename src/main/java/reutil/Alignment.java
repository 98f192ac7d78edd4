/*
 * Two int constants, TOP as 0 and BOTTOM as 1, without behavior.
 */
package reutil;

/** Vertical placement of printed blocks on a page. */
public class Alignment
{
    public static final int TOP = 0;
    public static final int BOTTOM = 1;
}
