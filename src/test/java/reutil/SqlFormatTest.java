/*
 * Pins down the text of SQL literals: a 0 id, a null or empty string and a null date all render as
 * NULL. Single quotes are doubled inside quoted strings. Dates, year starts, year ends and a leap
 * month's last day come out as yyyyMMdd digits.
 */
package reutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlFormatTest {

    @Test
    public void valuesAsTheStoredDataExpects() {
        assertEquals("NULL", SqlFormat.idOrNull(0));
        assertEquals("42", SqlFormat.formatId(42));
        assertEquals("'O''Higgins'", SqlFormat.quote("O'Higgins"));
        assertEquals("NULL", SqlFormat.quote(null));
        assertEquals("NULL", SqlFormat.nullIfEmpty(""));
        assertEquals("NULL", SqlFormat.date(null));
        assertEquals("20240307", SqlFormat.date(new DateValue(7, 3, 2024)));
        assertEquals("20240101", SqlFormat.yearStart(2024));
        assertEquals("20241231", SqlFormat.yearEnd(2024));
        assertEquals("20240229", SqlFormat.ultimoDiaSql(new MonthYear(2, 2024)));
    }
}
