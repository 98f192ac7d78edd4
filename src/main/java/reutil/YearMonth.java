/*
 * Wraps MonthPeriod so that next() returns a YearMonth: it takes the following month from
 * MonthPeriod and rebuilds it as this type.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name YearMonth.
 */
public class YearMonth extends MonthPeriod
{
    private static final long serialVersionUID = 1L;

    public YearMonth(DateValue d)
    {
        super(d);
    }

    public YearMonth(int month, int year)
    {
        super(month, year);
    }

    @Override
    public YearMonth next()
    {
        MonthPeriod n = super.next();
        return new YearMonth(n.month, n.year);
    }
}
