package reutil;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

/**
 * A moment as the database keeps it: the number yyyymmddhhmmss (a BIGINT column).
 */
public class Timestamp implements Serializable, Comparable<Timestamp>
{
    private static final long serialVersionUID = 1L;

    private final long value;

    /** Now, by the program's clock. */
    public Timestamp()
    {
        this(clock());
    }

    /** The moment of a number yyyymmddhhmmss. */
    public Timestamp(long yyyymmddhhmmss)
    {
        value = yyyymmddhhmmss;
    }

    public Timestamp(DateValue date, SqlTime time)
    {
        value = date.toInt() * 1000000L + time.toInt();
    }

    private Timestamp(LocalDateTime t)
    {
        this(new DateValue(t.toLocalDate()), new SqlTime(t.toLocalTime()));
    }

    /**
     * The program's clock: the system's, moved by the hours of Util.hourAdjustment (the file
     * ajusteHora.txt).
     */
    static LocalDateTime clock()
    {
        return LocalDateTime.now().plusHours(Util.hourAdjustment);
    }

    // ---- reading

    /** A BIGINT yyyymmddhhmmss column, null when NULL or 0. */
    public static Timestamp read(ResultSet rs, String column) throws SQLException
    {
        long v = rs.getLong(column);
        return rs.wasNull() || v == 0 ? null : new Timestamp(v);
    }

    public static Timestamp fromResultSet(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    public static Timestamp leer(ResultSet rs, String column) throws SQLException
    {
        return read(rs, column);
    }

    /** Parses yyyy-mm-ddThh:mm:ss, as the SII's XML writes a moment; null for no text. */
    public static Timestamp parse(String text)
    {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim().replace(' ', 'T');
        int t = s.indexOf('T');
        DateValue d = new DateValue(t < 0 ? s : s.substring(0, t));
        int hhmmss = 0;
        if (t >= 0) {
            String[] p = s.substring(t + 1).split(":");
            hhmmss = Integer.parseInt(p[0]) * 10000 + (p.length > 1 ? Integer.parseInt(p[1]) * 100 : 0)
                    + (p.length > 2 ? Integer.parseInt(p[2].length() > 2 ? p[2].substring(0, 2) : p[2]) : 0);
        }
        return new Timestamp(d, new SqlTime(hhmmss));
    }

    // ---- the parts

    public DateValue date()
    {
        return DateValue.of((int) (value / 1000000L));
    }

    public DateValue getDate()
    {
        return date();
    }

    public DateValue getFecha()
    {
        return date();
    }

    public DateValue fecha()
    {
        return date();
    }

    public DateValue toDate()
    {
        return date();
    }

    public DateValue toDateValue()
    {
        return date();
    }

    /** The date part (a caller keeps only the day of a registration). */
    public DateValue now()
    {
        return date();
    }

    public SqlTime time()
    {
        return new SqlTime((int) (value % 1000000L));
    }

    public SqlTime getTime()
    {
        return time();
    }

    public SqlTime getHora()
    {
        return time();
    }

    public SqlTime hora()
    {
        return time();
    }

    // ---- the number and its text

    public long toLong()
    {
        return value;
    }

    public long aNumero()
    {
        return toLong();
    }

    public String toSql()
    {
        return Long.toString(value);
    }

    public String toSqlString()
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

    public String formatoBd()
    {
        return toSql();
    }

    public String valorSql()
    {
        return toSql();
    }

    /** yyyy-mm-ddThh:mm:ss, as the SII's XML writes a moment. */
    public String format()
    {
        return date().toIso() + "T" + time().format();
    }

    public String aTextoIso()
    {
        return format();
    }

    public String toXml()
    {
        return format();
    }

    public String toXmlString()
    {
        return format();
    }

    public String toIsoString()
    {
        return format();
    }

    public String toXmlTimestamp()
    {
        return format();
    }

    /** yyyymmdd_hhmmss, for a file name. */
    public String formatForFileName()
    {
        return date().toSql() + "_" + time().format().replace(":", "");
    }

    public String toFileName()
    {
        return formatForFileName();
    }

    public String stamp()
    {
        return formatForFileName();
    }

    public String getDateText()
    {
        return date().toString();
    }

    public String getTimeText()
    {
        return time().toHoursString();
    }

    public String toDisplayString()
    {
        return toString();
    }

    @Override
    public String toString()
    {
        return date() + " " + time();
    }

    // ---- comparing

    @Override
    public int compareTo(Timestamp other)
    {
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Timestamp && ((Timestamp) o).value == value;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(value);
    }
}
