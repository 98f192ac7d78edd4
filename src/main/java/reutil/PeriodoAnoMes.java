/*
 * Its constructor takes the year before the month, the reverse of MonthPeriod, and swaps them when
 * calling super.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name PeriodoAnoMes.
 */
public class PeriodoAnoMes extends MonthPeriod
{
    private static final long serialVersionUID = 1L;

    public PeriodoAnoMes(int year, int month)
    {
        super(month, year);
    }
}
