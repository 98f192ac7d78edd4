package reutil;

/**
 * A time of day: SqlTime under the name TimeValue.
 */
public class TimeValue extends SqlTime
{
    private static final long serialVersionUID = 1L;
}
