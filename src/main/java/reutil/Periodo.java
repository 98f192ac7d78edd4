/*
 * Has only the implicit constructor, so it always starts at the current month.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name Periodo.
 */
public class Periodo extends MonthPeriod
{
    private static final long serialVersionUID = 1L;
}
