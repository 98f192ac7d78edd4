/*
 * A mutable time of day in three public int fields, converted to and from the hhmmss integer the
 * database stores. Reading back, SQL text, ordering, equality and hashing all rely on toInt, so
 * two objects with the same parts are equal and sort in clock order. The many read and toSql names
 * only forward to read and toSql. Because the fields are public and hashCode depends on them,
 * changing a time that sits in a hash set or map key makes it unreachable there.
 */
package reutil;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalTime;

/**
 * A time of day as the database keeps it: the number hhmmss. The parts are public and may be
 * changed in place.
 */
public class SqlTime implements Serializable, Comparable<SqlTime>
{
    private static final long serialVersionUID = 1L;

    public int hour;
    public int minute;
    public int second;

    /** Now, by the program's clock. */
    public SqlTime()
    {
        // Takes the time part of Timestamp.clock() through the LocalTime constructor.
        this(Timestamp.clock().toLocalTime());
    }

    /** The time of a number hhmmss. */
    public SqlTime(int hhmmss)
    {
        // Splits the digits, so 93005 gives hour 9, minute 30 and second 5. There is no range
        // check, so 999999 gives 99:99:99.
        hour = hhmmss / 10000;
        minute = hhmmss / 100 % 100;
        second = hhmmss % 100;
    }

    /**
     * Keeps whole seconds and drops the nanoseconds of t.
     */
    SqlTime(LocalTime t)
    {
        hour = t.getHour();
        minute = t.getMinute();
        second = t.getSecond();
    }

    // ---- reading from a query: an INTEGER hhmmss column, null when NULL

    public static SqlTime read(ResultSet rs, String column) throws SQLException
    {
        // getInt returns 0 for NULL, so wasNull must be checked after the read to tell NULL apart
        // from midnight, which is also 0.
        int v = rs.getInt(column);
        return rs.wasNull() ? null : new SqlTime(v);
    }

    public static SqlTime fromResultSet(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    public static SqlTime leer(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    public static SqlTime readTime(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    // ---- the number hhmmss

    public int toInt()
    {
        // This reverses the int constructor, so 9:30:05 gives 93005. A minute or second above 99
        // would run into the next field's digits.
        return hour * 10000 + minute * 100 + second;
    }

    public int toNumber()
    {
        return toInt();
    }

    public int aEnteroSql()
    {
        return toInt();
    }

    public String toSql()
    {
        return Integer.toString(toInt());
    }

    public String toDbTime()
    {
        return toSql();
    }

    public String toSqlLiteral()
    {
        return toSql();
    }

    /** The time as SQL text, or NULL for no time. */
    public static String toSql(SqlTime t)
    {
        // A static form for times that may be null, which gives NULL instead of throwing.
        return SqlFormat.time(t);
    }

    public String toSqlValue()
    {
        return toSql();
    }

    public String valorSql()
    {
        return toSql();
    }

    public String toSqlString()
    {
        return toSql();
    }

    public String toDb()
    {
        return toSql();
    }

    /** This time minus the other, in seconds. */
    public int diffSeconds(SqlTime other)
    {
        // Works on seconds since midnight, not on toInt. So 10:00:00 minus 09:59:59 gives 1, while
        // the toInt values differ by 4041. The result is negative when other is later, and there
        // is no wrap past midnight.
        return seconds() - other.seconds();
    }

    private int seconds()
    {
        return hour * 3600 + minute * 60 + second;
    }

    // ---- text

    /** hh:mm:ss. */
    public String format()
    {
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /** hh:mm. */
    public String toHoursString()
    {
        return String.format("%02d:%02d", hour, minute);
    }

    /** A count of minutes as h:mm. */
    public static String formatMinutes(int minutes)
    {
        // The sign is removed first so that / and % work on a positive number; -75 gives -1:15 and
        // 125 gives 2:05.
        String sign = minutes < 0 ? "-" : "";
        int m = Math.abs(minutes);
        return String.format("%s%d:%02d", sign, m / 60, m % 60);
    }

    public static String fromMinutes(long minutes)
    {
        // The long is narrowed to int, so a count beyond int range wraps before it is formatted.
        return formatMinutes((int) minutes);
    }

    public static String fromMinutes(Object minutes)
    {
        // Takes any Number; null throws NullPointerException and any other type throws
        // ClassCastException.
        return formatMinutes(((Number) minutes).intValue());
    }

    @Override
    public String toString()
    {
        return format();
    }

    // ---- comparing

    @Override
    public int compareTo(SqlTime other)
    {
        // Comparing hhmmss numbers matches clock order while each field stays under 100.
        return Integer.compare(toInt(), other.toInt());
    }

    public SqlTime copy()
    {
        // Goes through toInt, so for a valid time the copy is a separate object with the same
        // parts.
        return new SqlTime(toInt());
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and the hash both use toInt, so equal times have equal hashes.
        return o instanceof SqlTime && ((SqlTime) o).toInt() == toInt();
    }

    @Override
    public int hashCode()
    {
        return toInt();
    }
}
