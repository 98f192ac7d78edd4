/*
 * Adds nothing to MonthPeriod; built from a date, or with no arguments at the current month.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name MonthValue.
 */
public class MonthValue extends MonthPeriod
{
    private static final long serialVersionUID = 1L;

    public MonthValue()
    {
    }

    public MonthValue(DateValue d)
    {
        super(d);
    }
}
