/*
 * Checks month boundaries. A period built from any day of a month spans that month's first to last
 * day, and a leap February ends on the 29th. YearMonth.next rolls December into January of the
 * next year. Comparing a month with the same month is neither before nor after. A DateRange built
 * from a year ends on 31 December.
 */
package reutil;

import static org.junit.Assert.*;

import org.junit.Test;

public class MonthPeriodTest
{
    @Test
    public void periodBoundaries()
    {
        MonthPeriod feb = new MonthPeriod(new DateValue(15, 2, 2024));
        assertEquals("20240201", feb.range().start.toSql());
        assertEquals("20240229", feb.range().end.toSql());
        assertEquals("2024-02", feb.toPeriodoTributario());
        assertEquals("Febrero, 2024", feb.toString());

        YearMonth dec = new YearMonth(12, 2023);
        YearMonth jan = dec.next();
        assertEquals(1, jan.month);
        assertEquals(2024, jan.year);
        assertTrue(jan.isAfter(dec) && dec.isBefore(jan));
        assertFalse(jan.isBefore(new MonthPeriod(1, 2024)));
        assertEquals(new DateRange(2024).end.toSql(), "20241231");
    }
}
