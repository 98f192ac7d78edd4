/*
 * The implicit constructor calls SqlTime(), so a new SimpleTime holds the current time.
 */
package reutil;

/**
 * A time of day: SqlTime under the name SimpleTime.
 */
public class SimpleTime extends SqlTime
{
    private static final long serialVersionUID = 1L;
}
