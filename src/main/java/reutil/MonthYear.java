/*
 * Adds nothing to MonthPeriod; built from a month and year, or with no arguments at the current
 * month.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name MonthYear.
 */
public class MonthYear extends MonthPeriod
{
    private static final long serialVersionUID = 1L;

    public MonthYear()
    {
    }

    public MonthYear(int month, int year)
    {
        super(month, year);
    }
}
