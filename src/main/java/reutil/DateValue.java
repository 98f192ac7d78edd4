/*
 * Holds a calendar date as three public int parts and converts it to and from the database's
 * yyyymmdd integer, the yyyymmddhhmmss day bounds, ISO and dd/mm/yyyy text, and LocalDate. Parts
 * are checked only when text is parsed; the other constructors store what they are given, and an
 * impossible date surfaces later when toLocalDate throws. Ordering, equality and hashing all go
 * through toInt, so they agree, but a date must not be changed while it sits in a hash set or map.
 * Most public methods are alternate names that forward to read, aSql, toInt, toSql, anoMes, toIso
 * or compareTo.
 */
package reutil;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * A date as the database keeps it: the number yyyymmdd. The parts are public and may be changed
 * in place (callers set day = 1 to get the first of a month).
 */
public class DateValue implements Serializable, Comparable<DateValue>
{
    private static final long serialVersionUID = 1L;

    public int year;
    public int mes;
    public int day;

    /** Today, by the program's clock. */
    public DateValue()
    {
        // Today comes from Timestamp.clock(), not the system clock, so the program's clock decides
        // what today is.
        this(Timestamp.clock().toLocalDate());
    }

    /**
     * Arguments run day, month, year and are not checked; day 31 of month 2 is stored as given.
     */
    public DateValue(int day, int month, int year)
    {
        this.day = day;
        this.mes = month;
        this.year = year;
    }

    public DateValue(java.util.Date date)
    {
        // java.sql.Date's toInstant throws UnsupportedOperationException, so a java.sql.Date uses
        // its own toLocalDate. Any other Date is read in the system default zone, which decides
        // the day of an instant near midnight.
        this(date instanceof java.sql.Date ? ((java.sql.Date) date).toLocalDate()
                : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /** The day of an instant given in milliseconds, as java.util.Date.getTime() gives it. */
    public DateValue(long millis)
    {
        this(new java.util.Date(millis));
    }

    /** Parses yyyymmdd, yyyy-mm-dd or dd-mm-yyyy ('/' may stand for '-'). */
    public DateValue(String text)
    {
        // Null becomes empty text, which matches no format below and so ends as
        // IllegalArgumentException. Slashes become dashes so that one split handles both
        // separators.
        String s = text == null ? "" : text.trim().replace('/', '-');
        String[] p = s.split("-");
        try {
            // Eight characters with no dash are read as the number yyyymmdd, so 20240315 gives
            // year 2024, month 3, day 15.
            if (p.length == 1 && s.length() == 8) {
                set(Integer.parseInt(s));
            } else if (p.length == 3 && p[0].length() == 4) {
                // A four-character first part marks year-first order, as in 2024-03-15.
                day = Integer.parseInt(p[2].trim());
                mes = Integer.parseInt(p[1].trim());
                year = Integer.parseInt(p[0].trim());
            } else if (p.length == 3) {
                // Any other three-part text is day-first.
                day = Integer.parseInt(p[0].trim());
                mes = Integer.parseInt(p[1].trim());
                year = Integer.parseInt(p[2].trim());
                // A year written with one or two digits gets 2000 added, so 15/03/24 reads as year
                // 2024. A four-digit 0024 stays year 24.
                if (p[2].trim().length() <= 2) {
                    year += 2000;
                }
            } else {
                // The catch below rethrows this with the same message, as it does for every parse
                // failure.
                throw new IllegalArgumentException("Fecha inválida: " + text);
            }
            // Validates the parts: LocalDate.of throws DateTimeException for day 30 of month 2 or
            // for month 13.
            toLocalDate();
        } catch (RuntimeException e) {
            // NumberFormatException and DateTimeException both arrive here, so a caller of this
            // constructor only ever sees IllegalArgumentException.
            throw new IllegalArgumentException("Fecha inválida: " + text);
        }
    }

    DateValue(LocalDate d)
    {
        this(d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }

    /** The date of a number yyyymmdd. */
    static DateValue of(int yyyymmdd)
    {
        // Sets the parts from the number with no check, so of(0) builds a date that toLocalDate
        // later rejects.
        DateValue d = new DateValue(1, 1, 1);
        d.set(yyyymmdd);
        return d;
    }

    private void set(int yyyymmdd)
    {
        // Integer division splits yyyymmdd: 20240315 / 10000 = 2024, 20240315 / 100 % 100 = 3, and
        // 20240315 % 100 = 15.
        year = yyyymmdd / 10000;
        mes = yyyymmdd / 100 % 100;
        day = yyyymmdd % 100;
    }

    LocalDate toLocalDate()
    {
        return LocalDate.of(year, mes, day);
    }

    public static DateValue parseDate(String text)
    {
        // Null or blank text gives null instead of throwing; any other unreadable text still
        // throws IllegalArgumentException.
        return text == null || text.trim().isEmpty() ? null : new DateValue(text);
    }

    public static DateValue parse(String text)
    {
        return parseDate(text);
    }

    // ---- reading from a query: an INTEGER yyyymmdd column, null when NULL or 0

    public static DateValue read(ResultSet rs, String column) throws SQLException
    {
        // getInt returns 0 for SQL NULL, so wasNull tells NULL apart; a stored 0 is also read as
        // no date.
        int v = rs.getInt(column);
        return rs.wasNull() || v == 0 ? null : of(v);
    }

    public static DateValue fromResultSet(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    public static DateValue leer(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    public static DateValue leerNulable(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    public static DateValue leerFecha(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    public static DateValue readDate(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    public static DateValue readFrom(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    /** The column's date as text for a reader, "" when it has none. */
    public static String formatColumn(ResultSet rs, String column) throws SQLException
    {
        DateValue d = read(rs, column);
        // No date gives empty text rather than null, ready for display.
        return d == null ? "" : d.toString();
    }

    public static String formatDate(ResultSet rs, String column) throws SQLException
    {
        return formatColumn(rs, column);
    }

    /** The date as SQL text, or NULL for no date. */
    public static String aSql(DateValue d)
    {
        // The unquoted keyword NULL drops straight into a statement. A date gives its yyyymmdd
        // digits, also unquoted, to match the numeric column.
        return d == null ? "NULL" : d.toSql();
    }

    public static String toSqlOrNull(DateValue d)
    {
        return aSql(d);
    }

    public static String toSql(DateValue d)
    {
        return aSql(d);
    }

    public static String toSqlLiteral(DateValue d)
    {
        return aSql(d);
    }

    public static String sqlLiteral(DateValue d)
    {
        return aSql(d);
    }

    // ---- the number yyyymmdd and its text, as the SQL expects it

    public int toInt()
    {
        // Day 15 of month 3 of 2024 gives 2024*10000 + 3*100 + 15 = 20240315. Numeric order equals
        // calendar order as long as month and day stay in range.
        return year * 10000 + mes * 100 + day;
    }

    public int toNumber()
    {
        return toInt();
    }

    public int comoEntero()
    {
        return toInt();
    }

    public String toSql()
    {
        return Integer.toString(toInt());
    }

    public int toDateNumber()
    {
        return toInt();
    }

    /** yyyymmdd000000, the first moment of the day as a BIGINT timestamp. */
    public long startOfDayTimestamp()
    {
        // The long literal keeps the multiplication in long, since 20240315 * 1000000 is far past
        // the int range.
        return toInt() * 1000000L;
    }

    /** yyyymmdd235959, the last moment of the day. */
    public long endOfDayTimestamp()
    {
        // Adds 23:59:59 as hhmmss, giving 20240315235959.
        return toInt() * 1000000L + 235959;
    }

    public String formatoSql()
    {
        return toSql();
    }

    public String toDbDate()
    {
        return toSql();
    }

    public int aNumero()
    {
        return toInt();
    }

    public int toIntDate()
    {
        return toInt();
    }

    public long inicioDiaNumero()
    {
        return startOfDayTimestamp();
    }

    public long finDiaNumero()
    {
        return endOfDayTimestamp();
    }

    public String toDbValue()
    {
        return toSql();
    }

    public String toDateString()
    {
        return toSql();
    }

    public String toSqlString()
    {
        return toSql();
    }

    public String toSqlDate()
    {
        return toSql();
    }

    public String toSqlLiteral()
    {
        return toSql();
    }

    public String toSqlValue()
    {
        return toSql();
    }

    public String sqlLiteral()
    {
        return toSql();
    }

    public String toDb()
    {
        return toSql();
    }

    public String toDbString()
    {
        return toSql();
    }

    public String formatoBd()
    {
        return toSql();
    }

    public String aTextoSql()
    {
        return toSql();
    }

    public String format()
    {
        return toSql();
    }

    /** Today as SQL text, whatever date this is. */
    public String hoy()
    {
        // Reads the clock and ignores this object's parts.
        return new DateValue().toSql();
    }

    public String toCompactString()
    {
        return toSql();
    }

    public String toFileString()
    {
        return toSql();
    }

    /** yyyymm. */
    public int anoMes()
    {
        // Month 3 of 2024 gives 2024*100 + 3 = 202403.
        return year * 100 + mes;
    }

    public int getPeriodo()
    {
        return anoMes();
    }

    public int periodo()
    {
        return anoMes();
    }

    public int yearMonth()
    {
        return anoMes();
    }

    public int anomes()
    {
        return anoMes();
    }

    public int toAnoMes()
    {
        return anoMes();
    }

    /** yyyy-mm-dd, as the SII's XML writes dates. */
    public String toIso()
    {
        return String.format("%04d-%02d-%02d", year, mes, day);
    }

    public String toIsoDate()
    {
        return toIso();
    }

    public String aTextoIso()
    {
        return toIso();
    }

    public String toXmlDate()
    {
        return toIso();
    }

    /** dd/mm/yyyy, for a reader. */
    @Override
    public String toString()
    {
        return String.format("%02d/%02d/%04d", day, mes, year);
    }

    // ---- comparing

    @Override
    public int compareTo(DateValue other)
    {
        // Compares the yyyymmdd ints, consistent with equals and hashCode; other must not be null.
        return Integer.compare(toInt(), other.toInt());
    }

    public int compareDate(DateValue other)
    {
        return compareTo(other);
    }

    public int compare(DateValue other)
    {
        return compareTo(other);
    }

    public int compareWith(DateValue other)
    {
        return compareTo(other);
    }

    public int comparar(DateValue other)
    {
        return compareTo(other);
    }

    public int compareDates(DateValue other)
    {
        return compareTo(other);
    }

    /** Whether the date lies in the range, both ends included. */
    public boolean isIn(DateRange r)
    {
        // Inclusive at both ends. A range whose start is after its end contains no date.
        return compareTo(r.start) >= 0 && compareTo(r.end) <= 0;
    }

    /** Whether a record of this date may still be changed (DateFormatter.isWithinWindow). */
    public boolean isEditable()
    {
        return DateFormatter.isWithinWindow(this);
    }

    public boolean isToday()
    {
        // Each call builds a fresh today, so the answer can change across midnight.
        return compareTo(new DateValue()) == 0;
    }

    public boolean isCurrent()
    {
        return isToday();
    }

    public DateValue copy()
    {
        // Make a copy before changing parts, for example setting day = 1, because a DateValue is
        // mutable and may be shared.
        return new DateValue(day, mes, year);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal when the yyyymmdd numbers match; a DateValue never equals null or an object of
        // another type.
        return o instanceof DateValue && ((DateValue) o).toInt() == toInt();
    }

    @Override
    public int hashCode()
    {
        // Returns the yyyymmdd number itself, matching equals, so changing any part changes the
        // hash.
        return toInt();
    }
}
