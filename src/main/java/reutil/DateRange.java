/*
 * A pair of public DateValue ends, both included, holding the given objects themselves rather than
 * copies. The year constructor spans 1 January to 31 December, and toString joins the two ends'
 * dd/mm/yyyy texts.
 */
package reutil;

import java.io.Serializable;

/**
 * A span of days, both ends included.
 */
public class DateRange implements Serializable
{
    private static final long serialVersionUID = 1L;

    public DateValue start;
    public DateValue end;

    public DateRange(DateValue start, DateValue end)
    {
        this.start = start;
        this.end = end;
    }

    /** The whole of a calendar year. */
    public DateRange(int year)
    {
        this(new DateValue(1, 1, year), new DateValue(31, 12, year));
    }

    /** dd/mm/yyyy - dd/mm/yyyy. */
    @Override
    public String toString()
    {
        return start + " - " + end;
    }
}
