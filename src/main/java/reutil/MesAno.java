/*
 * Adds nothing to MonthPeriod, and is built only from a month and a year.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name MesAno.
 */
public class MesAno extends MonthPeriod
{
    private static final long serialVersionUID = 1L;

    public MesAno(int month, int year)
    {
        super(month, year);
    }
}
