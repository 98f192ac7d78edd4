/*
 * Adds nothing to MonthPeriod except its own serialization version.
 */
package reutil;

/**
 * A month of a year: MonthPeriod under the name AnoMes.
 */
public class AnoMes extends MonthPeriod
{
    private static final long serialVersionUID = 1L;
}
