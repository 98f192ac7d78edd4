/*
 * Adds nothing to MonthPeriod except a next that rebuilds the following month as a MonthRange, so
 * chained next calls keep the subtype.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name MonthRange.
 */
public class MonthRange extends MonthPeriod
{
    private static final long serialVersionUID = 1L;

    public MonthRange(DateValue d)
    {
        super(d);
    }

    public MonthRange(int month, int year)
    {
        super(month, year);
    }

    @Override
    public MonthRange next()
    {
        MonthPeriod n = super.next();
        return new MonthRange(n.month, n.year);
    }
}
