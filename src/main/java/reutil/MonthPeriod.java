/*
 * Holds a month and a year as plain ints and derives from them a comparable yyyymm number, the
 * DateRange from first to last day, the SII text and a display name. No value is checked, so month
 * is expected to lie between 1 and 12.
 */
package reutil;

import java.io.Serializable;

/**
 * A calendar month of a year. The other month types of this package are this one under other
 * names.
 */
public class MonthPeriod implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int year;
    public int month;

    public MonthPeriod(int month, int year)
    {
        this.month = month;
        this.year = year;
    }

    /** The month of a date. */
    public MonthPeriod(DateValue d)
    {
        this(d.mes, d.year);
    }

    /** This month of the current year. */
    public MonthPeriod()
    {
        this(new DateValue());
    }

    /** The month after this one. */
    public MonthPeriod next()
    {
        // December rolls over: month 12 of year Y gives month 1 of Y+1; any other month only adds
        // one.
        return month == 12 ? new MonthPeriod(1, year + 1) : new MonthPeriod(month + 1, year);
    }

    /** yyyymm. */
    public int toInt()
    {
        // Month 3 of year Y gives Y*100+3, so these ints order months by year first and then
        // month, which isAfter and isBefore rely on.
        return year * 100 + month;
    }

    public boolean isAfter(MonthPeriod other)
    {
        return toInt() > other.toInt();
    }

    public boolean isBefore(MonthPeriod other)
    {
        return toInt() < other.toInt();
    }

    /** From the first to the last day of the month. */
    public DateRange range()
    {
        DateValue first = new DateValue(1, month, year);
        // The last day is taken from the first day of the same month, so leap years are handled by
        // DateFormatter.
        return new DateRange(first, new DateValue(DateFormatter.lastDayOfMonth(first), month, year));
    }

    /**
     * rango, dateRange, toDateRange, toRange and getPeriod all return range() unchanged.
     */
    public DateRange rango()
    {
        return range();
    }

    public DateRange dateRange()
    {
        return range();
    }

    public DateRange toDateRange()
    {
        return range();
    }

    public DateRange toRange()
    {
        return range();
    }

    public DateRange getPeriod()
    {
        return range();
    }

    /** yyyy-mm, as the SII writes a tax period. */
    public String format()
    {
        // Zero-padded, so month 3 gives -03; toPeriodoTributario, periodoTributario and
        // toSiiString return the same text.
        return String.format("%04d-%02d", year, month);
    }

    public String toPeriodoTributario()
    {
        return format();
    }

    public String periodoTributario()
    {
        return format();
    }

    public String toSiiString()
    {
        return format();
    }

    /** The month's name and year, for a reader. */
    @Override
    public String toString()
    {
        // month is used directly as the index into MONTH_NAMES.
        return DateFormatter.MONTH_NAMES[month] + ", " + year;
    }
}
