/*
 * Has only the implicit constructor, so it always starts at the current month.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name PeriodFilter.
 */
public class PeriodFilter extends MonthPeriod
{
    private static final long serialVersionUID = 1L;
}
