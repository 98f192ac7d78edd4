/*
 * Checks DateValue parsing and output, the date arithmetic and tests in DateFormatter, SqlTime and
 * Timestamp, and reading all three back from a database. Dates are written to SQL as eight-digit
 * year-month-day integers, times as six-digit hour-minute-second integers, and timestamps as both
 * joined. Checks of "today" depend on the program clock, which Util.hourAdjustment can shift.
 */
package reutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class DateValueTest
{
    @Test
    public void parsesTheFormsTheImportsUse()
    {
        assertEquals("20240305", new DateValue("05-03-2024").toSql());
        assertEquals("20240305", new DateValue("05/03/2024").toSql());
        assertEquals("20240305", new DateValue("2024-03-05").toSql());
        assertEquals("20240305", new DateValue("20240305").toSql());
        // Day and month may lack a leading zero, and a two-digit year is read as 20xx.
        assertEquals("20240305", new DateValue("5-3-24").toSql());
        assertEquals("2024-03-05", DateValue.parseDate("2024-03-05").toIso());
        assertEquals("05/03/2024", new DateValue(5, 3, 2024).toString());
    }

    @Test
    public void refusesWhatIsNoDate()
    {
        // A day that does not exist in its month is refused just like text that is no date. Every
        // one must throw IllegalArgumentException.
        for (String s : new String[] {"31-02-2024", "2024-13-01", "abc", ""}) {
            try {
                new DateValue(s);
                fail(s);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertFalse(DateFormatter.isDate("30-02-2023"));
        assertTrue(DateFormatter.isDate("28/02/2023"));
    }

    @Test
    public void dateArithmetic()
    {
        DateValue jan31 = new DateValue(31, 1, 2024);
        // Adding months keeps the day when it can and otherwise moves to the month's last day. The
        // 31st of January goes to the 29th of February in a leap year and to the 28th eleven
        // months earlier.
        assertEquals("20240229", DateFormatter.addMonths(jan31, 1).toSql());
        assertEquals("20230228", DateFormatter.addMonths(jan31, -11).toSql());
        assertEquals("20240201", DateFormatter.addDays(jan31, 1).toSql());
        assertEquals("20231231", DateFormatter.addDays(new DateValue(1, 1, 2024), -1).toSql());
        // addDays and addMonths return new values, so the original date still has day 31.
        assertEquals(31, jan31.day);
        // Both methods take the first date minus the second, so swapping the arguments turns 10
        // into −10.
        assertEquals(10, DateFormatter.daysBetween(new DateValue(11, 3, 2024), new DateValue(1, 3, 2024)));
        assertEquals(-10, DateFormatter.diasEntre(new DateValue(1, 3, 2024), new DateValue(11, 3, 2024)));
        assertEquals(29, DateFormatter.diasDelMes(new DateValue(10, 2, 2024)));
        // A century year not divisible by 400 is no leap year, so its February has 28 days.
        assertEquals(28, DateFormatter.lastDayOfMonth(new DateValue(10, 2, 2100)));
        DateRange week = DateFormatter.weekOf(new DateValue(7, 3, 2024));
        assertEquals("20240304", week.start.toSql());
        assertEquals("20240310", week.end.toSql());
        // The week found starts three days before the tested day, and dayOfWeek returns 3, so it
        // counts from 0 on the week's first day.
        assertEquals(3, DateFormatter.dayOfWeek(new DateValue(7, 3, 2024)));
        assertTrue(new DateValue(1, 3, 2024).isIn(week) == false && new DateValue(10, 3, 2024).isIn(week));
    }

    @Test
    public void todayTestsFollowTheProgramClock()
    {
        DateValue today = new DateValue();
        assertTrue(DateFormatter.esFechaActual(today));
        assertFalse(DateFormatter.isToday(DateFormatter.addDays(today, -1)));
        assertTrue(DateFormatter.isCurrentPeriod(today));
        DateValue first = today.copy();
        first.day = 1;
        // The first of next month is not too far ahead, but the first of the month after it is.
        assertFalse(DateFormatter.isTooFarAhead(DateFormatter.addMonths(first, 1)));
        assertTrue(DateFormatter.esMuyPosterior(DateFormatter.addMonths(first, 2)));
        // The window reaches back seven days and stops at today, so eight days back and tomorrow
        // are both outside it.
        assertTrue(DateFormatter.isWithinWindow(DateFormatter.addDays(today, -7)));
        assertFalse(DateFormatter.isWithinWindow(DateFormatter.addDays(today, -8)));
        assertFalse(DateFormatter.isWithinWindow(DateFormatter.addDays(today, 1)));

        // hourAdjustment is static and moves the clock of every later test. It is restored in
        // finally even when the assertion fails.
        int saved = Util.hourAdjustment;
        try {
            // A shift of 48 hours makes a new DateValue read two days past the real date.
            Util.hourAdjustment = 48;
            assertEquals(DateFormatter.addDays(today, 2), new DateValue());
        } finally {
            Util.hourAdjustment = saved;
        }
    }

    @Test
    public void timesAndTimestamps()
    {
        SqlTime t = new SqlTime(93005);
        assertEquals("09:30:05", t.format());
        assertEquals("09:30", t.toHoursString());
        // SqlTime(92505) is five minutes before 09:30:05, and diffSeconds takes the receiver minus
        // the argument, which gives −300.
        assertEquals(-300, new SqlTime(92505).diffSeconds(t));
        // 510 minutes is 8 × 60 + 30, printed without a leading zero on the hour.
        assertEquals("8:30", SqlTime.formatMinutes(510));
        SqlTime later = t.copy();
        // Only the copy's hour changes, so later compares as greater than t.
        later.hour += 2;
        assertTrue(later.compareTo(t) > 0);

        Timestamp ts = Timestamp.parse("2024-03-05T09:30:05");
        assertEquals("20240305093005", ts.toSql());
        assertEquals("2024-03-05T09:30:05", ts.format());
        assertEquals("20240305", ts.date().toSql());
        assertEquals(93005, ts.time().toInt());
        // The end-of-day timestamp is the date followed by 235959.
        assertEquals(20240305235959L, ts.date().endOfDayTimestamp());
    }

    @Test
    public void readsNumbersFromTheDatabase() throws Exception
    {
        File dir = Files.createTempDirectory("dv").toFile();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir.getAbsolutePath() + "/bd", "sa", "")) {
            c.createStatement().execute("CREATE TABLE T (fecha INTEGER, hora INTEGER, fh BIGINT)");
            DateValue d = new DateValue(5, 3, 2024);
            c.createStatement().execute("INSERT INTO T VALUES (" + d.toSql() + ", 93005, "
                    + new Timestamp(d, new SqlTime(93005)).toSql() + ")");
            c.createStatement().execute("INSERT INTO T VALUES (NULL, NULL, NULL)");
            // The filter compares the integer column to the quoted toSqlString form, so a quoted
            // date must still match that column.
            ResultSet rs = c.createStatement().executeQuery("SELECT * FROM T WHERE fecha='" + d.toSqlString() + "'");
            assertTrue(rs.next());
            assertEquals(d, DateValue.read(rs, "fecha"));
            assertEquals("09:30:05", SqlTime.read(rs, "hora").format());
            assertEquals(d, Timestamp.read(rs, "fh").date());
            rs = c.createStatement().executeQuery("SELECT * FROM T WHERE fecha IS NULL");
            assertTrue(rs.next());
            // For SQL NULL, all three readers return null rather than a zero date or time.
            assertNull(DateValue.read(rs, "fecha"));
            assertNull(SqlTime.read(rs, "hora"));
            assertNull(Timestamp.read(rs, "fh"));
        } finally {
            // The H2 files are deleted in finally, so the folder goes even when an assertion
            // fails.
            Util.deleteDir(dir.getPath());
        }
    }
}
