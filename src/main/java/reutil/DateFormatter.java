/*
 * Static date helpers over DateValue. Day and month arithmetic goes through java.time.LocalDate
 * and always returns a new DateValue. The tests compare against a fresh DateValue(), which reads
 * Timestamp.clock() at the moment of each call. Most methods are alternate names that forward to
 * one implementation, such as toSql for the yyyymmdd text or isToday for the today test, so
 * changing that implementation changes every alias. DateUtil, DateUtils and Dates inherit these
 * statics and add nothing.
 */
package reutil;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Date arithmetic, the program's date tests and the texts of dates. Dates are DateValue; the
 * results are new objects, the arguments stay as they were.
 */
public class DateFormatter
{
    /** Month names, index 1 to 12 (0 is empty). */
    public static final String[] MONTH_NAMES = {"", "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
            "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
    /**
     * All these names refer to one array object, so writing an element through any of them changes
     * it for every name.
     */
    public static final String[] MESES = MONTH_NAMES;
    public static final String[] MONTHS = MONTH_NAMES;
    public static final String[] NOMBRES_MESES = MONTH_NAMES;
    public static final String[] monthNames = MONTH_NAMES;
    public static final String[] nombresMeses = MONTH_NAMES;

    // ---- arithmetic

    public static DateValue addDays(DateValue d, int days)
    {
        // LocalDate.plusDays carries across month and year ends and accepts negative days. A
        // stored impossible date, such as day 31 of month 2, throws DateTimeException from
        // toLocalDate.
        return new DateValue(d.toLocalDate().plusDays(days));
    }

    public static DateValue offsetDate(DateValue d, int days)
    {
        return addDays(d, days);
    }

    public static DateValue offsetFromToday(DateValue d, int days)
    {
        return addDays(d, days);
    }

    public static DateValue shiftDays(DateValue d, int days)
    {
        return addDays(d, days);
    }

    /** The same day some months away; the 31st of a shorter month becomes its last day. */
    public static DateValue addMonths(DateValue d, int months)
    {
        // Starting from the first of the month stops plusMonths from clamping the day early. The
        // stored day is then cut to the target month's length, so day 31 plus one month lands on
        // day 28 or 29 of February.
        LocalDate first = LocalDate.of(d.year, d.mes, 1).plusMonths(months);
        return new DateValue(first.withDayOfMonth(Math.min(d.day, first.lengthOfMonth())));
    }

    /** A due date: the issue date plus some days. */
    public static DateValue convert(DateValue d, int days)
    {
        return addDays(d, days);
    }

    public static DateValue shift(DateValue d, int months)
    {
        return addMonths(d, months);
    }

    /** a minus b, in days. */
    public static int daysBetween(DateValue a, DateValue b)
    {
        // A later a gives a positive count: a one day after b gives 1, and a one day before b
        // gives -1. The long count is cast to int.
        return (int) ChronoUnit.DAYS.between(b.toLocalDate(), a.toLocalDate());
    }

    public static int diasEntre(DateValue a, DateValue b)
    {
        return daysBetween(a, b);
    }

    /** The number of days of the date's month. */
    public static int lastDayOfMonth(DateValue d)
    {
        // Building the first of the month means an out-of-range stored day does not matter here;
        // February gives 29 in leap years.
        return LocalDate.of(d.year, d.mes, 1).lengthOfMonth();
    }

    public static int diasDelMes(DateValue d)
    {
        return lastDayOfMonth(d);
    }

    /** The week of the date, Monday to Sunday. */
    public static DateRange weekOf(DateValue d)
    {
        // dayOfWeek is 0 on Monday and 6 on Sunday, so subtracting it always lands on that week's
        // Monday; a Sunday goes back six days.
        DateValue monday = addDays(d, -dayOfWeek(d));
        return new DateRange(monday, addDays(monday, 6));
    }

    /** 0 for Monday to 6 for Sunday. */
    public static int dayOfWeek(DateValue d)
    {
        // ISO getValue runs from 1 (Monday) to 7 (Sunday); subtracting 1 gives 0 to 6.
        return d.toLocalDate().getDayOfWeek().getValue() - 1;
    }

    // ---- the program's tests of a document's date

    public static boolean isToday(DateValue d)
    {
        return d.isToday();
    }

    public static boolean isHoy(DateValue d)
    {
        return isToday(d);
    }

    public static boolean esHoy(DateValue d)
    {
        return isToday(d);
    }

    public static boolean isCurrent(DateValue d)
    {
        return isToday(d);
    }

    public static boolean isCurrentDate(DateValue d)
    {
        return isToday(d);
    }

    public static boolean esFechaActual(DateValue d)
    {
        return isToday(d);
    }

    public static boolean isFechaActual(DateValue d)
    {
        return isToday(d);
    }

    /** The date falls in the current month. */
    public static boolean isCurrentPeriod(DateValue d)
    {
        // anoMes packs year and month as yyyymm, so equal ints mean the same month of the same
        // year; the day is ignored.
        return d.anoMes() == new DateValue().anoMes();
    }

    /**
     * The date lies past the month after the current one: no book can hold it yet (books are
     * opened up to the next month).
     */
    public static boolean isTooFarAhead(DateValue d)
    {
        // Takes today with day set to 1, then moves two months on. On any day of March the limit
        // is the first of May, so every day of April passes and the first of May is too far ahead.
        DateValue limit = new DateValue();
        limit.day = 1;
        return d.compareTo(addMonths(limit, 2)) >= 0;
    }

    public static boolean esMuyPosterior(DateValue d)
    {
        return isTooFarAhead(d);
    }

    /**
     * The date lies in the last week: from 7 days before today up to today (a record of that
     * age may still be changed).
     */
    public static boolean isWithinWindow(DateValue d)
    {
        // The age is today minus d: 0 for today, 7 for a week ago, negative for a future date.
        // Eight calendar days pass the test, and any future date fails it.
        int age = daysBetween(new DateValue(), d);
        return age >= 0 && age <= 7;
    }

    /** Whether the text is a date DateValue reads. */
    public static boolean isDate(String text)
    {
        // The constructor throws IllegalArgumentException for any unreadable text, null and empty
        // included, so the catch is the false case.
        try {
            new DateValue(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- the clock

    public static java.util.Date now()
    {
        // Reads the system clock directly, not Timestamp.clock() as currentTime and DateValue()
        // do.
        return new java.util.Date();
    }

    public static java.sql.Time currentTime()
    {
        // Nanoseconds are dropped, so the Time holds whole seconds only.
        return java.sql.Time.valueOf(Timestamp.clock().toLocalTime().withNano(0));
    }

    // ---- texts

    /** The date as the SQL expects it (yyyymmdd). */
    public static String toSql(DateValue d)
    {
        return d.toSql();
    }

    public static String format(DateValue d)
    {
        return toSql(d);
    }

    public static String formatDate(DateValue d)
    {
        return toSql(d);
    }

    public static String formatSql(DateValue d)
    {
        return toSql(d);
    }

    public static String formatoSql(DateValue d)
    {
        return toSql(d);
    }

    public static String formatDb(DateValue d)
    {
        return toSql(d);
    }

    public static String formatDateValueSql(DateValue d)
    {
        return toSql(d);
    }

    public static String sqlDate(DateValue d)
    {
        return toSql(d);
    }

    public static String formatSqlDate(DateValue d)
    {
        return toSql(d);
    }

    public static String toDbDate(DateValue d)
    {
        return toSql(d);
    }

    public static String aFechaSql(DateValue d)
    {
        return toSql(d);
    }

    public static String formatFecha(DateValue d)
    {
        return toSql(d);
    }

    public static String formatear(DateValue d)
    {
        return toSql(d);
    }

    public static String toIsoDate(DateValue d)
    {
        return toSql(d);
    }

    public static String aSql(DateValue d)
    {
        return toSql(d);
    }

    public static String toSqlDate(DateValue d)
    {
        return toSql(d);
    }

    public static String toSqlString(DateValue d)
    {
        return toSql(d);
    }

    public static String toDbString(DateValue d)
    {
        return toSql(d);
    }

    /** dd/mm/yyyy. */
    public static String toDisplayString(DateValue d)
    {
        // DateValue.toString zero-pads, so day 5 of month 3 shows as 05/03 followed by the
        // four-digit year.
        return d.toString();
    }

    /** hh:mm:ss. */
    public static String format(java.sql.Time t)
    {
        return t.toString();
    }
}
