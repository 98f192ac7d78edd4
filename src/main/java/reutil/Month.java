/*
 * Same as MonthPeriod, but next rebuilds the following month as a Month, so chained calls keep the
 * type.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name Month.
 */
public class Month extends MonthPeriod
{
    private static final long serialVersionUID = 1L;

    public Month(DateValue d)
    {
        super(d);
    }

    public Month(int month, int year)
    {
        super(month, year);
    }

    @Override
    public Month next()
    {
        MonthPeriod n = super.next();
        return new Month(n.month, n.year);
    }
}
