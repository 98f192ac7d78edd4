/*
 * Static helpers that turn Java values into SQL literal text for joining into a statement. Each
 * kind has one core method: idOrNull, quote, date, time or timestamp. Every other method with the
 * same parameter type only forwards to its core method, so changing a core method changes all of
 * its aliases. The object-taking core methods give the keyword NULL for null, and the date and
 * time text comes from each type's own toSql.
 */
package reutil;

/**
 * Values written into SQL text the way the stored data expects them: ids and numbers as digits
 * with 0 as NULL, text between single quotes, dates as yyyymmdd numbers and times as hhmmss.
 */
public class SqlFormat {

    /** The number, or NULL for 0 (no reference). */
    public static String idOrNull(long n) {
        // 0 stands for no reference, so idOrNull(0) gives NULL and idOrNull(42) gives 42. A
        // negative number keeps its sign, so -5 gives -5.
        return n == 0 ? "NULL" : Long.toString(n);
    }

    /** Text between single quotes, with its quotes doubled; NULL for null. */
    public static String quote(String s) {
        // Doubling the quotes keeps the text a single literal; for example it's becomes 'it''s'.
        // Only single quotes change, and backslashes and other characters pass through as they
        // are.
        return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
    }

    /** Like {@link #quote}, with NULL for empty text too. */
    public static String nullIfEmpty(String s) {
        // Empty text gives NULL instead of '', but a string of blanks is not empty and is quoted.
        return s == null || s.length() == 0 ? "NULL" : quote(s);
    }

    /** yyyymmdd, or NULL for null. */
    public static String date(DateValue d) {
        return d == null ? "NULL" : d.toSql();
    }

    /** hhmmss, or NULL for null. */
    public static String time(SqlTime t) {
        return t == null ? "NULL" : t.toSql();
    }

    /** yyyymmddhhmmss, or NULL for null. */
    public static String timestamp(Timestamp t) {
        return t == null ? "NULL" : t.toSql();
    }

    /** First day of the year, yyyymmdd. */
    public static String yearStart(int year) {
        // The year is shifted four digits left and 101 is added, so the result reads the year and
        // then 0101. A year under 1000 yields fewer than eight digits, so 999 gives 9990101.
        return Integer.toString(year * 10000 + 101);
    }

    /** Last day of the year, yyyymmdd. */
    public static String yearEnd(int year) {
        // Uses the same shift with 1231 added, so the result reads the year and then 1231.
        return Integer.toString(year * 10000 + 1231);
    }

    /** First day of the month, yyyymmdd. */
    public static String monthStart(MonthYear m) {
        // Builds day 1 of m's month and year and formats it through date, and a null m throws.
        return date(new DateValue(1, m.month, m.year));
    }

    /** Last day of the month, yyyymmdd. */
    public static String monthEnd(MonthYear m) {
        DateValue first = new DateValue(1, m.month, m.year);
        // The last day comes from DateFormatter.lastDayOfMonth on the first of the month, so month
        // lengths are left to that method.
        return date(new DateValue(DateFormatter.lastDayOfMonth(first), m.month, m.year));
    }

    /**
     * From here on every method only forwards. These long versions give the same text as idOrNull,
     * including NULL for 0, and quoteNumber also returns bare digits. The names format, formatSql,
     * toSql and toSqlValue are each overloaded, so the argument's static type picks the core
     * method and an int goes to the long version. A bare null argument does not compile for
     * format, formatSql, toSql or toSqlValue, because more than one of their versions could take
     * it.
     */
    public static String formatId(long n) { return idOrNull(n); }
    public static String idONull(long n) { return idOrNull(n); }
    public static String idONulo(long n) { return idOrNull(n); }
    public static String nullableId(long n) { return idOrNull(n); }
    public static String sqlId(long n) { return idOrNull(n); }
    public static String id(long n) { return idOrNull(n); }
    public static String idLiteral(long n) { return idOrNull(n); }
    public static String idToSql(long n) { return idOrNull(n); }
    public static String nullIfZero(long n) { return idOrNull(n); }
    public static String longOrNull(long n) { return idOrNull(n); }
    public static String formatLong(long n) { return idOrNull(n); }
    public static String formatNumber(long n) { return idOrNull(n); }
    public static String number(long n) { return idOrNull(n); }
    public static String numero(long n) { return idOrNull(n); }
    public static String numeroONull(long n) { return idOrNull(n); }
    public static String orNull(long n) { return idOrNull(n); }
    public static String numberLiteral(long n) { return idOrNull(n); }
    public static String nullableNumber(long n) { return idOrNull(n); }
    public static String quoteNumber(long n) { return idOrNull(n); }
    public static String sqlLong(long n) { return idOrNull(n); }
    public static String enteroONull(long n) { return idOrNull(n); }
    public static String toSql(long n) { return idOrNull(n); }
    public static String toSqlValue(long n) { return idOrNull(n); }
    public static String format(long n) { return idOrNull(n); }
    public static String formatSql(long n) { return idOrNull(n); }

    /**
     * Every String version forwards to quote, so none of them turns empty text into NULL; only
     * nullIfEmpty does that.
     */
    public static String format(String s) { return quote(s); }
    public static String stringLiteral(String s) { return quote(s); }
    public static String texto(String s) { return quote(s); }
    public static String formatString(String s) { return quote(s); }
    public static String formatSql(String s) { return quote(s); }
    public static String formatText(String s) { return quote(s); }
    public static String sqlString(String s) { return quote(s); }
    public static String nullableString(String s) { return quote(s); }
    public static String nullableText(String s) { return quote(s); }
    public static String textoONull(String s) { return quote(s); }
    public static String stringOrNull(String s) { return quote(s); }
    public static String toSql(String s) { return quote(s); }

    /**
     * Every DateValue version forwards to date.
     */
    public static String dateLiteral(DateValue d) { return date(d); }
    public static String dateOrNull(DateValue d) { return date(d); }
    public static String dateToSql(DateValue d) { return date(d); }
    public static String fecha(DateValue d) { return date(d); }
    public static String fechaNulable(DateValue d) { return date(d); }
    public static String fechaONull(DateValue d) { return date(d); }
    public static String formatDate(DateValue d) { return date(d); }
    public static String nullableDate(DateValue d) { return date(d); }
    public static String sqlDate(DateValue d) { return date(d); }
    public static String literalOrNull(DateValue d) { return date(d); }
    public static String toSqlValue(DateValue d) { return date(d); }
    public static String format(DateValue d) { return date(d); }
    public static String toSql(DateValue d) { return date(d); }

    /**
     * With a Timestamp argument, formatDate gives the full timestamp text from timestamp, not only
     * the date that formatDate(DateValue) gives.
     */
    public static String formatDate(Timestamp t) { return timestamp(t); }

    /**
     * Every SqlTime version here forwards to time.
     */
    public static String sqlTime(SqlTime t) { return time(t); }
    public static String timeLiteral(SqlTime t) { return time(t); }
    public static String horaOrNull(SqlTime t) { return time(t); }

    /**
     * These give Spanish and English names for the year and month bounds above.
     */
    public static String inicioAnio(int year) { return yearStart(year); }
    public static String firstDayOfYear(int year) { return yearStart(year); }
    public static String finAnio(int year) { return yearEnd(year); }
    public static String lastDayOfYear(int year) { return yearEnd(year); }
    public static String primerDiaSql(MonthYear m) { return monthStart(m); }
    public static String ultimoDiaSql(MonthYear m) { return monthEnd(m); }
}
