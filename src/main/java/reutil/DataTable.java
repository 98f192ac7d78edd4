/*
 * Keeps a table as parallel structures: columns holds the titles, and columnAttrs holds one
 * settings map per column at the same index, so any change to one must be made to the other. Each
 * row is a Vector of cells by column index, and each hidden column is a Vector with one value per
 * row. The row operations keep the hidden columns in step, except insertRow(row), which leaves
 * them to the caller. load fills the table from JDBC. The many one-line methods are other names
 * that route to a few real ones (getValue, setValue, addRow, moveToHidden, setLink, addHeader,
 * addTotal and attr), so behaviour changes belong in those. Numbers read from cells pass through
 * toLong and toDecimal, which turn text, booleans and nulls into numbers on the way.
 */
package reutil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The result table that queries and remote calls hand to the client: the rows and columns of a
 * query, named hidden (key) columns that move with the rows, and the presentation settings the
 * client reads (titles, formats, alignments, links, header lines and totals), kept as data.
 */
public class DataTable implements Serializable {
    private static final long serialVersionUID = 1L;

    // Column formats.
    public static final int FORMAT_NUMBER = 1;
    public static final int FORMAT_MONEY = 2;
    public static final int FORMAT_PRICE = 3;
    public static final int FORMAT_QUANTITY = 4;
    public static final int FORMAT_DECIMAL = 5;
    public static final int FORMAT_LONG_TEXT = 6;
    public static final int COL_SIN_CLAVE = 7;
    /**
     * From here on each name is another name for one of the format codes above, so a column set
     * through any of them carries the same number under "format".
     */
    public static final int NUMBER_FORMAT = FORMAT_NUMBER;
    public static final int formatoNumero = FORMAT_NUMBER;
    public static final int TIPO_NUMERICO = FORMAT_NUMBER;
    public static final int COL_ENTERO = FORMAT_NUMBER;
    public static final int MONEY_FORMAT = FORMAT_MONEY;
    public static final int AMOUNT_FORMAT = FORMAT_MONEY;
    public static final int CURRENCY_FORMAT = FORMAT_MONEY;
    public static final int FORMAT_CURRENCY = FORMAT_MONEY;
    public static final int FORMATO_DINERO = FORMAT_MONEY;
    public static final int MONEY = FORMAT_MONEY;
    public static final int PRICE_FORMAT = FORMAT_PRICE;
    public static final int TIPO_PRECIO = FORMAT_PRICE;
    public static final int QUANTITY_FORMAT = FORMAT_QUANTITY;
    public static final int TIPO_CANTIDAD = FORMAT_QUANTITY;
    // Decimals shown.
    public static final int DECIMALS = 2;
    public static final int MONEY_DECIMALS = 2;
    public static final int PRICE_DECIMALS = 2;
    public static final int QUANTITY_DECIMALS = 3;
    // Column alignments.
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;
    // Tags that give tagColumn and setColumnKey a column format instead of a hidden column name.
    public static final String AMOUNT_KEY = "monto";
    public static final String NUMBER_TAG = "numero";

    /**
     * These are the names of the hidden Boolean columns that setFilaOculta and setContinuation
     * create on first use. Hidden names ignore case, so a caller's hidden column with the same
     * name in any case is the same column.
     */
    private static final String ROW_HIDDEN = "_filaOculta";
    private static final String ROW_CONTINUATION = "_continuacion";

    /**
     * The String constructor turns a null title into empty text; setTitle stores what it is given.
     */
    protected String title = "";
    /**
     * Titles and settings maps are kept the same length: index c of each belongs to column c.
     * Every method that adds, removes or moves a column changes both lists.
     */
    protected Vector<String> columns = new Vector<>();
    protected Vector<Map<String, Object>> columnAttrs = new Vector<>();
    /**
     * The printed width set by fitColumns; it stays zero until then.
     */
    private int fitWidth;
    /** How many titles at the end of columns are fillers that rows added and nothing named. */
    private transient int fillers;
    /**
     * Each row's cells by column index. addRow stores rows as given, so a row may be wider than
     * the titles (the titles then grow with fillers) or narrower until normalize pads it.
     */
    protected Vector<Vector<Object>> rows = new Vector<>();
    /**
     * Hidden columns by name, compared without regard to case; each Vector holds the value of row
     * r at index r.
     */
    protected java.util.TreeMap<String, Vector<Object>> hidden = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    protected Vector<String> subtitles = new Vector<>();
    /**
     * Label and value pairs added by addHeader and read by getInfo, in the order added.
     */
    protected Vector<Object[]> headerInfo = new Vector<>();
    protected Vector<String> notes = new Vector<>();
    /**
     * Made on the first getSummary as a two-column table; null before that unless setTotalsTable
     * sets it.
     */
    protected DataTable summary;
    protected Vector<DataTable> subTables = new Vector<>();
    /**
     * Table-wide settings by name, written by setSortColumn and setOption.
     */
    protected HashMap<String, Object> options = new HashMap<>();
    /**
     * Only getString(col) reads this; the other single-column readers sum every row instead.
     */
    protected int currentRow = 0;

    public DataTable() {
    }

    public DataTable(String title) {
        this.title = title == null ? "" : title;
    }

    public DataTable(String[] headers) {
        // A new table has no rows, so setHeaders appends every name as an empty column.
        setHeaders(headers);
    }

    public DataTable(ResultSet rs) throws SQLException {
        load(rs);
    }

    public static DataTable fromResultSet(ResultSet rs) throws SQLException {
        return new DataTable(rs);
    }

    // ------------------------------------------------------------------ loading

    /** Replaces rows and columns with the rows of rs; the column names are the query's labels. */
    public void load(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        columns.clear();
        columnAttrs.clear();
        rows.clear();
        // Hidden columns are dropped by name, not just emptied, because their values belonged to
        // the old rows. fillers goes back to zero because every title now comes from the query.
        hidden.clear();
        fillers = 0;
        for (int c = 1; c <= n; c++) {
            // The label is also saved as the "label" setting, so refreshColumns can bring it back
            // after renames.
            columns.add(md.getColumnLabel(c));
            columnAttrs.add(new HashMap<>());
            attr(c - 1, "label", md.getColumnLabel(c));
        }
        // The result set is read to its end but not closed here; the caller that passed it in
        // closes it.
        while (rs.next()) {
            Vector<Object> row = new Vector<>(n);
            // Every value passes through plain, so LOB contents are copied into the row while the
            // result set is still open.
            for (int c = 1; c <= n; c++)
                row.add(plain(rs.getObject(c)));
            rows.add(row);
        }
    }

    /** Fills the table from sql run on the connection. */
    public void load(Connection con, String sql) throws SQLException {
        // The try block closes the statement and the result set; the connection belongs to the
        // caller and stays open.
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            load(rs);
        }
    }

    /** Fills the table from sql run on the session's connection. */
    public void load(DbSession session, String sql) throws SQLException {
        load(DbHelper.getConnection(session), sql);
    }

    public void fill(Connection con, String sql) throws SQLException { load(con, sql); }
    public void fill(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void query(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void loadQuery(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void loadFromQuery(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void fillFromQuery(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void runQuery(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void executeQuery(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void ejecutarConsulta(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void cargar(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void cargarSql(DbSession s, String sql) throws SQLException { load(s, sql); }
    public void loadQuerySynced(DbSession s, String sql, int version) throws SQLException { load(s, sql); }
    public void loadWithVersion(DbSession s, String sql, int version) throws SQLException { load(s, sql); }

    /** JDBC values that are not plain serializable values are read into one. */
    private static Object plain(Object v) throws SQLException {
        // Short and Byte become Integer, so small whole-number columns come back as Integer.
        if (v instanceof Short || v instanceof Byte)
            return Integer.valueOf(((Number) v).intValue());
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            // Clob text and Blob bytes are copied in full into a String or a byte array, which
            // keeps no link to the result set.
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            return b.getBytes(1, (int) b.length());
        }
        return v;
    }

    // ------------------------------------------------------------------ size

    public int getRowCount() { return rows.size(); }
    public int rowCount() { return getRowCount(); }
    public int size() { return getRowCount(); }
    public int filas() { return getRowCount(); }
    public int getFilas() { return getRowCount(); }
    public int cantFilas() { return getRowCount(); }
    public int cantidadFilas() { return getRowCount(); }
    public int getCantidadFilas() { return getRowCount(); }

    public int getColumnCount() { return columns.size(); }
    public int columnCount() { return getColumnCount(); }

    /** True when the table has rows. */
    public boolean hasData() { return !rows.isEmpty(); }

    // ------------------------------------------------------------------ reading by index

    /** The value at row, col, typed as the caller reads it. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(int row, int col) { return (T) rows.get(row).get(col); }
    /**
     * These all return getValue's cell unchanged. A row or column index past the row's cells
     * throws from Vector.get.
     */
    public Object get(int row, int col) { return getValue(row, col); }
    public Object getObject(int row, int col) { return getValue(row, col); }
    public Object getCell(int row, int col) { return getValue(row, col); }
    public Object getCell(Integer row, int col) { return getValue(row, col); }
    public Object getValueAt(int row, int col) { return getValue(row, col); }
    public Object valueAt(int row, int col) { return getValue(row, col); }
    public <T> T getValor(int row, int col) { return getValue(row, col); }

    /**
     * toInt narrows toLong's result, so a null cell reads as 0, and 3000000000 wraps to
     * -1294967296.
     */
    public int getInt(int row, int col) { return toInt(getValue(row, col)); }
    public int getIntAt(int row, int col) { return getInt(row, col); }
    public int intAt(int row, int col) { return getInt(row, col); }
    public int getIntValue(int row, int col) { return getInt(row, col); }
    /**
     * Unlike the getters around it, getIntegerAt returns the raw cell with no conversion, null
     * included.
     */
    public Object getIntegerAt(int row, int col) { return getValue(row, col); }
    public int getIntegerValue(int row, int col) { return getInt(row, col); }
    public int obtenerEntero(int row, int col) { return getInt(row, col); }
    /**
     * getInteger boxes the converted int, so a null cell gives 0, not null.
     */
    public Integer getInteger(int row, int col) { return getInt(row, col); }

    public long getLong(int row, int col) { return toLong(getValue(row, col)); }
    public long getLongAt(int row, int col) { return getLong(row, col); }
    public long longAt(int row, int col) { return getLong(row, col); }

    /**
     * toDecimal reads a Double through its decimal text, so a cell holding 0.1 gives exactly 0.1,
     * and a null cell gives zero.
     */
    public BigDecimal getDecimal(int row, int col) { return toDecimal(getValue(row, col)); }
    public BigDecimal getBigDecimal(int row, int col) { return getDecimal(row, col); }
    public BigDecimal decimalAt(int row, int col) { return getDecimal(row, col); }
    public BigDecimal obtenerDecimal(int row, int col) { return getDecimal(row, col); }
    public BigDecimal getNumber(int row, int col) { return getDecimal(row, col); }

    /**
     * Unlike the number getters, a null cell stays null here.
     */
    public String getString(int row, int col) {
        Object v = getValue(row, col);
        return v == null ? null : v.toString();
    }
    public String getText(int row, int col) { return getString(row, col); }
    public String texto(int row, int col) { return getString(row, col); }

    /**
     * A Boolean is used as it is; anything else is read as a whole number, so 1, "1" and 2 are
     * true, 0 and 0.4 are false, and text that is not a number throws NumberFormatException.
     */
    public boolean getBoolean(int row, int col) {
        Object v = getValue(row, col);
        if (v instanceof Boolean)
            return (Boolean) v;
        return v != null && toLong(v) != 0;
    }
    public boolean getBoolean(int row, long col) { return getBoolean(row, (int) col); }

    /** A date held as yyyymmdd. */
    public DateValue getDate(int row, int col) {
        // A DateValue or a null cell is returned as it is; any other value is turned into an int
        // and given to DateValue.of.
        Object v = getValue(row, col);
        if (v == null || v instanceof DateValue)
            return (DateValue) v;
        return DateValue.of(toInt(v));
    }
    public DateValue getDateValue(int row, int col) { return getDate(row, col); }
    public DateValue getFecha(int row, int col) { return getDate(row, col); }
    public DateValue dateAt(int row, int col) { return getDate(row, col); }
    public DateValue getCellObject(int row, int col) { return getDate(row, col); }

    /** A time held as hhmmss. */
    public SqlTime getTime(int row, int col) {
        // An SqlTime or a null cell passes through; any other value is read as an int and handed
        // to the SqlTime constructor.
        Object v = getValue(row, col);
        if (v == null || v instanceof SqlTime)
            return (SqlTime) v;
        return new SqlTime(toInt(v));
    }
    public SqlTime getSqlTime(int row, int col) { return getTime(row, col); }
    public SqlTime getHora(int row, int col) { return getTime(row, col); }

    /** A date and time held as yyyymmddhhmmss. */
    public Timestamp getTimestamp(int row, int col) {
        // An existing Timestamp or null passes through; a number or numeric text is read as a long
        // first.
        Object v = getValue(row, col);
        if (v == null || v instanceof Timestamp)
            return (Timestamp) v;
        return new Timestamp(toLong(v));
    }

    /**
     * Only a null cell counts here; empty text is a value, unlike in hasData(col).
     */
    public boolean isNull(int row, int col) { return getValue(row, col) == null; }
    public boolean isNotNull(int row, int col) { return !isNull(row, col); }
    public boolean hasValue(int row, int col) { return isNotNull(row, col); }
    public boolean isPresent(int row, int col) { return isNotNull(row, col); }
    public boolean hasIntValue(int row, int col) { return isNotNull(row, col); }
    /**
     * True only for a Number object; text that holds a number does not count.
     */
    public boolean isNumeric(int row, int col) { return getValue(row, col) instanceof Number; }

    // ------------------------------------------------------------------ the current row

    public void seek(int row) { currentRow = row; }
    /**
     * Nothing checks the row number when it is set; getString(col) reads it on its next call.
     */
    public void setCurrentRow(int row) { seek(row); }
    public void loadRow(int row) { seek(row); }
    public void rewind() { seek(0); }
    public void reset() { rewind(); }

    /** The total of col over every row: the reports read their column totals this way. */
    public long getLong(int col) { return sumColumn(col); }
    public long getLongValue(int col) { return getLong(col); }
    /**
     * The one reader that uses the row chosen by seek.
     */
    public String getString(int col) { return getString(currentRow, col); }
    /**
     * Like getLong(col), this sums the column over every row instead of reading the current row.
     */
    public BigDecimal getDecimal(int col) { return sumDecimal(col); }

    // ------------------------------------------------------------------ reading by name

    /** The value of a hidden column, or else of the visible column with that name. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(int row, String name) {
        // Hidden names are looked up first, so a hidden column hides a visible one with the same
        // name; both lookups ignore case.
        Vector<Object> h = hidden.get(name);
        if (h != null)
            return (T) h.get(row);
        int c = getColumnIndex(name);
        if (c < 0)
            throw new IllegalArgumentException("No column " + name);
        return getValue(row, c);
    }
    public Object getValueByName(int row, String name) { return getValue(row, name); }
    public Object getValueByKey(int row, String name) { return getValue(row, name); }
    public Object getNamed(int row, String name) { return getValue(row, name); }
    public Object getNamedValue(int row, String name) { return getValue(row, name); }
    public Object getHidden(int row, String name) { return getValue(row, name); }
    public Object getKey(int row, String name) { return getValue(row, name); }
    public Object getKeyValue(int row, String name) { return getValue(row, name); }
    public Object getFieldValue(int row, String name) { return getValue(row, name); }
    public Object getObject(int row, String name) { return getValue(row, name); }
    public <T> T getValor(int row, String name) { return getValue(row, name); }
    public <T> T valueAt(int row, String name) { return getValue(row, name); }
    public Object getValorPorNombre(int row, String name) { return getValue(row, name); }
    /**
     * The value is cast to Number, so a text cell throws ClassCastException where the result is
     * used.
     */
    public Number getNamedNumber(int row, String name) { return getValue(row, name); }
    public Number getNumber(int row, String name) { return getValue(row, name); }

    public int getInt(int row, String name) { return toInt(getValue(row, name)); }
    public int getNamedInt(int row, String name) { return getInt(row, name); }
    public int getIntByKey(int row, String name) { return getInt(row, name); }
    public int getIntByName(int row, String name) { return getInt(row, name); }
    public int getKeyInt(int row, String name) { return getInt(row, name); }
    public int getFieldInt(int row, String name) { return getInt(row, name); }
    public int getHiddenInt(int row, String name) { return getInt(row, name); }
    public int getColumnInt(int row, String name) { return getInt(row, name); }
    public int getEntero(int row, String name) { return getInt(row, name); }
    public int getIntegerByName(int row, String name) { return getInt(row, name); }
    public int valorOculto(int row, String name) { return getInt(row, name); }
    /**
     * obtenerValor reads a long, while the getters around it read ints.
     */
    public long obtenerValor(int row, String name) { return getLong(row, name); }
    public Integer getInteger(int row, String name) { return getInt(row, name); }
    public Integer getHiddenInteger(int row, String name) { return getInt(row, name); }
    public Integer getHiddenValue(int row, String name) { return getInt(row, name); }
    public Integer getValorOculto(int row, String name) { return getInt(row, name); }

    public long getLong(int row, String name) { return toLong(getValue(row, name)); }
    public long getHiddenLong(int row, String name) { return getLong(row, name); }
    public long getKeyLong(int row, String name) { return getLong(row, name); }

    // ------------------------------------------------------------------ writing

    public void setValue(int row, int col, Object value) { rows.get(row).set(col, value); }
    /**
     * All these store the object itself in the live row, with no conversion; text stays text until
     * a number getter parses it.
     */
    public void set(int row, int col, Object value) { setValue(row, col, value); }
    public void setCell(int row, int col, Object value) { setValue(row, col, value); }
    public void setValueAt(int row, int col, Object value) { setValue(row, col, value); }
    public void setValor(int row, int col, Object value) { setValue(row, col, value); }
    public void asignarValor(int row, int col, Object value) { setValue(row, col, value); }
    public void fijarValor(int row, int col, Object value) { setValue(row, col, value); }
    public void setDecimal(int row, int col, BigDecimal value) { setValue(row, col, value); }

    /** Sets the value of a hidden column, or else of the visible column with that name. */
    public void setValue(int row, String name, Object value) {
        // A name found in neither the hidden nor the visible columns gives the index -1, and the
        // row's set then throws.
        Vector<Object> h = hidden.get(name);
        if (h != null)
            h.set(row, value);
        else
            setValue(row, getColumnIndex(name), value);
    }
    public void setNamedValue(int row, String name, Object value) { setValue(row, name, value); }
    public void setHiddenValue(int row, String name, Object value) { setValue(row, name, value); }
    public void setFieldValue(int row, String name, Object value) { setValue(row, name, value); }

    // ------------------------------------------------------------------ rows

    /** Appends a row; the hidden columns get null. */
    public void addRow(Vector values) {
        // The values are copied into a new Vector, so later changes to the caller's vector do not
        // reach the table. The titles then grow to the row's width, and every hidden column gains
        // a null at the new row's index.
        rows.add(new Vector<Object>(values));
        fillColumns(values.size());
        for (Vector<Object> h : hidden.values())
            h.add(null);
    }
    /**
     * The array is wrapped as a list and copied, so the row has the array's length.
     */
    public void addRow(Object... values) { addRow(new Vector<Object>(java.util.Arrays.asList(values))); }
    public void appendRow(Vector values) { addRow(values); }
    public void appendRow(Object[] values) { addRow(values); }
    public void addRowList(Vector values) { addRow(values); }
    public void addRowValues(Object[] values) { addRow(values); }
    public void agregarFila(Object[] values) { addRow(values); }

    /** Inserts an empty row at row; the hidden columns are left for the caller. */
    public void insertRow(int row) {
        // The new row is as wide as the titles and holds only nulls. The hidden vectors are not
        // touched, so unless the caller adds hidden values, those from this row on sit one index
        // too early.
        Vector<Object> r = new Vector<>();
        r.setSize(columns.size());
        rows.add(row, r);
    }

    /**
     * Inserts an empty row at row and a value in every hidden column: with sameKeys, the values
     * of the row above (the inserted row belongs to it), else null.
     */
    public void insertRow(int row, boolean sameKeys) {
        // The row goes in first, then each hidden column inserts at the same index. h.get(row - 1)
        // is read before the add, and an add at row does not move index row - 1, so the value
        // comes from the row above. At row 0 there is no row above, so null goes in even with
        // sameKeys.
        insertRow(row);
        for (Vector<Object> h : hidden.values())
            h.add(row, sameKeys && row > 0 ? h.get(row - 1) : null);
    }
    public void insertBlankRow(int row, boolean sameKeys) { insertRow(row, sameKeys); }

    public void insertRow(int row, Object[] values) {
        // Hidden values start as null and the row starts with nulls; the values are then set by
        // column index. More values than titles would run past the row's end and throw.
        insertRow(row, false);
        for (int c = 0; c < values.length; c++)
            setValue(row, c, values[c]);
    }
    public void insertRow(Vector values, int row) { insertRow(row, values.toArray()); }

    public void removeRow(int row) {
        // Removing the same index from every hidden vector keeps them aligned with the rows.
        rows.remove(row);
        for (Vector<Object> h : hidden.values())
            h.remove(row);
    }
    public void eliminarFila(int row) { removeRow(row); }

    /**
     * The live row, not a copy: changes made to it change the table.
     */
    public Vector<Object> getRow(int row) { return rows.get(row); }

    /** Drops every row. */
    public void clear() {
        // Titles, settings and hidden column names stay; only the values go.
        rows.clear();
        for (Vector<Object> h : hidden.values())
            h.clear();
    }
    /** Cleans the cells of a table read from a file: text loses its surrounding blanks; the rows stay. */
    public void limpiar() {
        // Works on the rows in place; cells that are not text are left as they are.
        for (Vector<Object> r : rows)
            for (int c = 0; c < r.size(); c++)
                if (r.get(c) instanceof String) r.set(c, ((String) r.get(c)).trim());
    }

    /** Adds a row holding text in its first n columns. */
    public void addSpacer(int n, String text) {
        // The row is as wide as the titles; cells past n stay null, and an n beyond the titles is
        // capped at their number.
        Object[] r = new Object[columns.size()];
        for (int c = 0; c < n && c < r.length; c++)
            r[c] = text;
        addRow(r);
    }

    /** Gives every row as many values as the widest row (read from a file, rows may differ). */
    public void normalize() {
        // First finds the widest row, then pads the titles with empty names and settings maps, and
        // every row with nulls, up to that width. No row is cut, as n is at least each row's size,
        // and fillers is left unchanged.
        int n = columns.size();
        for (Vector<Object> r : rows)
            n = Math.max(n, r.size());
        while (columns.size() < n) {
            columns.add("");
            columnAttrs.add(new HashMap<>());
        }
        for (Vector<Object> r : rows)
            r.setSize(n);
    }

    /** Removes every row whose value in col repeats one of an earlier row. */
    public void removeDuplicates(int col) {
        // Values are compared with equals through List.contains, so Integer 1 and Long 1 count as
        // different, unlike in findRow. Removals go through removeRow, so hidden values leave with
        // their row, and r moves on only past rows that are kept.
        List<Object> seen = new ArrayList<>();
        for (int r = 0; r < rows.size(); ) {
            Object v = getValue(r, col);
            if (seen.contains(v)) {
                removeRow(r);
            } else {
                seen.add(v);
                r++;
            }
        }
    }

    /** First row whose value in col equals value, or -1. */
    public int findRow(Object value, int col) {
        // same compares numbers by value, so findRow(2, c) also finds a cell holding 2.00 or a
        // Long 2.
        for (int r = 0; r < rows.size(); r++)
            if (same(getValue(r, col), value))
                return r;
        return -1;
    }
    public boolean containsValue(int col, Object value) { return findRow(value, col) >= 0; }

    /** Number of rows whose value in col reads as text. */
    public int countValues(int col, String text) {
        // Each cell is compared through its String.valueOf text, so "null" matches null cells, and
        // "2" matches Integer 2 but not a BigDecimal 2.00.
        int n = 0;
        for (int r = 0; r < rows.size(); r++)
            if (text.equals(String.valueOf((Object) getValue(r, col))))
                n++;
        return n;
    }

    /** True when some row holds a value other than null or empty text in col. */
    public boolean hasData(int col) {
        for (int r = 0; r < rows.size(); r++) {
            // Text that is blank after trimming counts as no data; any other non-null value
            // counts, zero included.
            Object v = getValue(r, col);
            if (v != null && !"".equals(v.toString().trim()))
                return true;
        }
        return false;
    }
    public boolean columnHasData(int col) { return hasData(col); }
    public boolean columnHasValues(int col) { return hasData(col); }

    public void setFilaOculta(int row, boolean on) { setRowFlag(ROW_HIDDEN, row, on); }
    public void setContinuation(int row, boolean on) { setRowFlag(ROW_CONTINUATION, row, on); }

    private void setRowFlag(String flag, int row, boolean on) {
        // The flag column is made on first use with FALSE in every row, so rows never flagged read
        // false rather than null.
        if (!hidden.containsKey(flag))
            addHiddenColumn(flag, Boolean.FALSE);
        hidden.get(flag).set(row, on);
    }

    // ------------------------------------------------------------------ columns

    /** Appends a visible column named name with value in every row. */
    public void addColumn(String name, Object value) {
        // A named column appended after the fillers ends the trailing run of fillers, so the count
        // goes to zero. Every row gains the value at its end.
        columns.add(name);
        columnAttrs.add(new HashMap<>());
        fillers = 0;
        for (Vector<Object> r : rows)
            r.add(value);
    }
    public void agregarColumna(String name, Object value) { addColumn(name, value); }

    /** Appends a visible column named name holding values, one a row. */
    public void addColumn(String name, Vector<?> values) {
        // Inserting at the end gives every row a null cell there; each row's cell is then set from
        // values by row index, so values needs at least one element per row.
        insertColumn(columns.size(), name);
        for (int r = 0; r < rows.size(); r++)
            setValue(r, columns.size() - 1, values.get(r));
    }

    /** Inserts an empty visible column named name at col. */
    public void insertColumn(int col, String name) {
        // named(col) clears fillers when the new column lands inside the trailing filler run.
        columns.add(col, name);
        columnAttrs.add(col, new HashMap<>());
        named(col);
        for (Vector<Object> r : rows)
            r.add(col, null);
    }
    /** Names column col, as a loader labels the column it reads there; the cells stay in place. */
    public void insertRow(int col, String name) { setHeader(col, name); }

    public void addColumns(int n, Object value, String name) {
        for (int i = 0; i < n; i++)
            addColumn(name, value);
    }
    public void addColumns(int n, Object value) { addColumns(n, value, ""); }

    /**
     * Names, in order, the columns that rows filled without a name (a loader's cells), and appends
     * an empty column for each name left over.
     */
    public void addColumnNames(String[] names) {
        // c keeps its position between names, and a slot already named is no longer empty, so each
        // name goes to the next empty title. Example: titles A, "", "" with names B, C, D give A,
        // B, C and an appended D.
        int c = 0;
        for (String n : names) {
            while (c < columns.size() && !"".equals(columns.get(c)))
                c++;
            if (c < columns.size())
                setHeader(c, n);
            else
                addColumn(n, (Object) null);
        }
    }

    public void removeColumn(int col) {
        // fillColumns(col + 1) first makes sure a title exists at col, counting any it adds as
        // fillers; removing a column from inside the filler run then lowers the count.
        fillColumns(col + 1);
        if (col >= columns.size() - fillers)
            fillers--;
        columns.remove(col);
        columnAttrs.remove(col);
        for (Vector<Object> r : rows)
            r.remove(col);
    }
    public void eliminarColumna(int col) { removeColumn(col); }
    public void quitarColumna(int col) { removeColumn(col); }

    /** Removes the visible column named name; when required, a missing one is an error. */
    public void removeColumn(String name, boolean required) {
        int c = getColumnIndex(name);
        if (c >= 0)
            removeColumn(c);
        else if (required)
            throw new IllegalArgumentException("No column " + name);
    }
    public void removeColumnByName(String name, boolean required) { removeColumn(name, required); }

    public void moveColumn(int from, int to) {
        // Titles, settings and cells all move the same way; fillers is cleared because the
        // trailing positions have changed.
        columns.add(to, columns.remove(from));
        fillers = 0;
        columnAttrs.add(to, columnAttrs.remove(from));
        for (Vector<Object> r : rows)
            r.add(to, r.remove(from));
    }

    /**
     * Puts the columns given by their old indexes in the order given, over the places they held;
     * the columns not given keep their places.
     */
    public void setColumnOrder(int[] order) {
        // order lists old indexes. A sorted copy gives the places those columns occupy, and each
        // place takes the next column of order in turn. Example: order {3, 1} gives places {1, 3},
        // so column 3 moves to place 1 and column 1 to place 3, while the other columns stay. Each
        // row is rebuilt from a copy, so rows.get(r) still shows the old order while the new one
        // is written.
        int[] places = order.clone();
        java.util.Arrays.sort(places);
        Vector<String> cols = new Vector<>(columns);
        Vector<Map<String, Object>> attrs = new Vector<>(columnAttrs);
        for (int i = 0; i < order.length; i++) {
            cols.set(places[i], columns.get(order[i]));
            attrs.set(places[i], columnAttrs.get(order[i]));
        }
        for (int r = 0; r < rows.size(); r++) {
            Vector<Object> row = new Vector<>(rows.get(r));
            for (int i = 0; i < order.length; i++)
                row.set(places[i], rows.get(r).get(order[i]));
            rows.set(r, row);
        }
        columns = cols;
        columnAttrs = attrs;
        fillers = 0;
    }

    /**
     * A new Vector of the column's values; the cell objects themselves are shared with the rows.
     */
    public Vector<Object> getColumn(int col) {
        Vector<Object> v = new Vector<>();
        for (Vector<Object> r : rows)
            v.add(r.get(col));
        return v;
    }
    public Vector<Object> getColumna(int col) { return getColumn(col); }

    /**
     * The live title list; adding or removing names through it bypasses the settings maps.
     */
    public Vector<String> getColumns() { return columns; }

    /** Index of the visible column named name (case ignored), or -1. */
    public int getColumnIndex(String name) {
        // Only visible titles are searched; hidden column names are not.
        for (int c = 0; c < columns.size(); c++)
            if (name.equalsIgnoreCase(columns.get(c)))
                return c;
        return -1;
    }
    public int columnIndex(String name) { return getColumnIndex(name); }
    public int indiceColumna(String name) { return getColumnIndex(name); }
    public int indexOf(String name) { return getColumnIndex(name); }

    public String getColumnTitle(int col) { return columns.get(col); }

    /** Names the columns in order; names past the last column add empty columns. */
    public void setHeaders(String[] names) {
        // Names past the last column go through addColumn, which gives every row a null cell and
        // clears fillers.
        if (names == null)
            return;
        for (int c = 0; c < names.length; c++) {
            if (c < columns.size())
                setHeader(c, names[c]);
            else
                addColumn(names[c], (Object) null);
        }
    }
    public void setTitles(String[] names) { setHeaders(names); }
    public void setTitulos(String[] names) { setHeaders(names); }
    public void fijarTitulos(String[] names) { setHeaders(names); }
    public void asignarEncabezados(String[] names) { setHeaders(names); }
    public void setEncabezados(String[] names) { setHeaders(names); }
    public void setCabeceras(String[] names) { setHeaders(names); }
    public void setColumnNames(String[] names) { setHeaders(names); }
    public void setColumnTitles(String[] names) { setHeaders(names); }
    public void setColumnHeaders(String[] names) { setHeaders(names); }
    public void setColumns(String[] names) { setHeaders(names); }
    public void copyColumns(Vector<String> names) { setHeaders(names.toArray(new String[0])); }

    /**
     * Naming past the last title first widens the titles with fillers, but not the rows; named
     * then clears fillers if the name lands inside the filler run.
     */
    public void setHeader(int col, String name) { fillColumns(col + 1); columns.set(col, name); named(col); }

    /** A title named at col among the fillers names the columns by the rows' places: none is kept. */
    private void named(int col) {
        // Example: titles A, "", "" with fillers 2; naming index 1 or 2 sets fillers to 0, so
        // later moveToHidden calls no longer shift titles.
        if (col >= columns.size() - fillers)
            fillers = 0;
    }

    /** Rows added before the headers are named widen the column list to n unnamed columns. */
    private void fillColumns(int n) {
        // Every title added here counts as a filler. addRow calls this with the row's width, and
        // removeColumn and setHeader call it with col + 1.
        while (columns.size() < n) {
            columns.add("");
            columnAttrs.add(new HashMap<>());
            fillers++;
        }
    }
    public void setColumnTitle(int col, String name) { setHeader(col, name); }
    public void renameColumn(int col, String name) { setHeader(col, name); }
    public void nombrarColumna(int col, String name) { setHeader(col, name); }
    /**
     * A missing old name gives the index -1, and the set in setHeader then throws.
     */
    public void renameColumn(String oldName, String name) { setHeader(getColumnIndex(oldName), name); }

    /** Gives the columns back the names the query gave them. */
    public void refreshColumns() {
        // Only columns labelled by load have a "label" setting; columns added later keep their
        // current titles.
        for (int c = 0; c < columns.size(); c++) {
            Object label = getColumnAttribute(c, "label");
            if (label != null)
                columns.set(c, (String) label);
        }
    }

    // ------------------------------------------------------------------ hidden (key) columns

    /** Adds a hidden column named name with value in every row. */
    public void addHiddenColumn(String name, Object value) {
        // The vector is sized to the rows present now, and it replaces any hidden column with the
        // same name in any case.
        Vector<Object> h = new Vector<>();
        for (int r = 0; r < rows.size(); r++)
            h.add(value);
        hidden.put(name, h);
    }
    public void addNamedColumn(String name, Object value) { addHiddenColumn(name, value); }
    public void addDefaultColumn(String name, Object value) { addHiddenColumn(name, value); }
    public void addField(String name, Object value) { addHiddenColumn(name, value); }

    /** Keeps a copy of visible column col as the hidden column name; col stays. */
    public void copyToHidden(int col, String name) {
        // getColumn builds a new Vector, so later edits to the visible column do not reach the
        // hidden copy; a hidden column of the same name is replaced.
        hidden.put(name, getColumn(col));
    }
    public void copyColumn(int col, String name) { copyToHidden(col, name); }
    public void copyColumnAs(int col, String name) { copyToHidden(col, name); }
    public void copyColumnHidden(int col, String name) { copyToHidden(col, name); }
    public void copyColumnToField(int col, String name) { copyToHidden(col, name); }
    public void copyColumnToHidden(int col, String name) { copyToHidden(col, name); }
    public void copyColumnToKey(int col, String name) { copyToHidden(col, name); }
    public void copyKeyColumn(int col, String name) { copyToHidden(col, name); }
    public void copyToHiddenColumn(int col, String name) { copyToHidden(col, name); }
    public void copyToKey(int col, String name) { copyToHidden(col, name); }
    public void copyToKeyColumn(int col, String name) { copyToHidden(col, name); }
    public void copiarColumnaOculta(int col, String name) { copyToHidden(col, name); }
    public void agregarColumnaCodigo(int col, String name) { copyToHidden(col, name); }
    /**
     * hideColumn with a name moves the column out of sight, while most of the names around it copy
     * and leave the column visible.
     */
    public void hideColumn(int col, String name) { moveToHidden(col, name); }
    public void setColumnAlias(int col, String name) { copyToHidden(col, name); }
    public void registerColumn(int col, String name) { copyToHidden(col, name); }
    public void setGroupColumn(int col, String name) { copyToHidden(col, name); }
    public void setSortField(int col, String name) { copyToHidden(col, name); }
    public void setIndexColumn(int col, String name) { copyToHidden(col, name); }
    public void setTipoColumna(int col, String name) { copyToHidden(col, name); }
    /**
     * A missing visible name passes -1 on, and getColumn then throws on the first row.
     */
    public void hideColumn(String column, String name) { moveToHidden(getColumnIndex(column), name); }
    public void hideNamedColumn(String column, String name) { hideColumn(column, name); }

    /**
     * Moves visible column col out of sight, as the hidden column name. While the titles end in
     * fillers that wider rows added, the last filler goes instead of the title of col, so that the
     * titles given stay over the columns that remain.
     */
    public void moveToHidden(int col, String name) {
        copyToHidden(col, name);
        // Worked example: titles A, B, "", "" with fillers 2 and four cells per row.
        // moveToHidden(0, "id") keeps the title A and removes column 0, leaving three cells and
        // the titles B, "", "". It then puts A back at 0 and drops the last title, giving A, B, ""
        // with fillers 1, so A and B now sit over the cells that were at 1 and 2. A col inside the
        // filler run, or a table with no fillers, takes the plain removal only.
        String title = fillers > 0 && col < columns.size() - fillers ? columns.get(col) : null;
        removeColumn(col);
        if (title != null) {
            columns.add(col, title);
            columns.remove(columns.size() - 1);
            fillers--;
        }
    }
    public void moveColumnAs(int col, String name) { moveToHidden(col, name); }
    public void moveColumnHidden(int col, String name) { moveToHidden(col, name); }
    public void moveColumnToField(int col, String name) { moveToHidden(col, name); }
    public void moveColumnToHidden(int col, String name) { moveToHidden(col, name); }
    public void moveColumnToKey(int col, String name) { moveToHidden(col, name); }
    public void moveToHiddenColumn(int col, String name) { moveToHidden(col, name); }
    public void moveToKey(int col, String name) { moveToHidden(col, name); }
    public void moveToKeyColumn(int col, String name) { moveToHidden(col, name); }
    public void extractColumn(int col, String name) { moveToHidden(col, name); }
    public void extractColumnAs(int col, String name) { moveToHidden(col, name); }
    public void extractHiddenColumn(int col, String name) { moveToHidden(col, name); }
    public void extractIdColumn(int col, String name) { moveToHidden(col, name); }
    public void extractKeyColumn(int col, String name) { moveToHidden(col, name); }
    public void detachColumn(int col, String name) { moveToHidden(col, name); }
    public void setColumnName(int col, String name) { moveToHidden(col, name); }
    /**
     * nameColumn, setNombreColumna, markKeyColumn and groupBy copy the column, so it stays
     * visible.
     */
    public void nameColumn(int col, String name) { copyToHidden(col, name); }
    public void setNombreColumna(int col, String name) { copyToHidden(col, name); }
    /**
     * The tag "numero" formats col as a number and keeps it visible; any other name moves it to
     * the hidden columns.
     */
    public void tagColumn(int col, String name) { if (NUMBER_TAG.equals(name)) setNumericColumn(col); else moveToHidden(col, name); }
    public void setIdColumn(int col, String name) { moveToHidden(col, name); }
    public void setColumnId(int col, String name) { moveToHidden(col, name); }
    public void setColumnaId(int col, String name) { moveToHidden(col, name); }
    public void setKeyColumn(int col, String name) { moveToHidden(col, name); }
    /**
     * In the same way, "monto" formats col as money instead of hiding it.
     */
    public void setColumnKey(int col, String name) { if (AMOUNT_KEY.equals(name)) setAmountColumn(col); else moveToHidden(col, name); }
    public void setKey(int col, String name) { moveToHidden(col, name); }
    public void setRowKey(int col, String name) { moveToHidden(col, name); }
    public void setForeignKey(int col, String name) { moveToHidden(col, name); }
    public void setColumn(int col, String name) { moveToHidden(col, name); }
    public void markKeyColumn(int col, String name) { copyToHidden(col, name); }
    public void toKeyColumn(int col, String name) { moveToHidden(col, name); }
    public void addKeyColumn(int col, String name) { moveToHidden(col, name); }
    public void agregarClave(int col, String name) { moveToHidden(col, name); }
    public void asignarClaveColumna(int col, String name) { moveToHidden(col, name); }
    public void definirColumna(int col, String name) { moveToHidden(col, name); }
    public void ocultarColumna(int col, String name) { moveToHidden(col, name); }
    public void setHiddenColumn(int col, String name) { moveToHidden(col, name); }
    public void hideColumnAs(int col, String name) { moveToHidden(col, name); }
    public void hideColumnAt(int col, String name) { moveToHidden(col, name); }
    public void groupBy(int col, String name) { copyToHidden(col, name); }
    public void keyBy(int col, String name) { moveToHidden(col, name); }
    public void indexBy(int col, String name) { moveToHidden(col, name); }

    /** The hidden column name itself, so that callers may change it in place. */
    public Vector<Object> getHiddenColumn(String name) { return hidden.get(name); }
    /**
     * These return the same live vector, or null when no hidden column has that name in any case.
     */
    public Vector<Object> getColumn(String name) { return getHiddenColumn(name); }
    public Vector<Object> getHidden(String name) { return getHiddenColumn(name); }

    /**
     * Only the name and its values go; the rows are untouched.
     */
    public void removeHidden(String name) { hidden.remove(name); }
    public void removeHiddenColumn(String name) { removeHidden(name); }
    public void removeKey(String name) { removeHidden(name); }
    public void removeKeyColumn(String name) { removeHidden(name); }

    /** Brings the hidden column name back into sight at col, titled title. */
    public void restoreHidden(String name, int col, String title) {
        // The hidden vector is taken out of the map first; then row r's value goes into row r at
        // col. named clears fillers if col falls inside the filler run.
        Vector<Object> h = hidden.remove(name);
        columns.add(col, title);
        columnAttrs.add(col, new HashMap<>());
        named(col);
        for (int r = 0; r < rows.size(); r++)
            rows.get(r).add(col, h.get(r));
    }

    // ------------------------------------------------------------------ values in a column

    /** Every value of col whose text is from becomes to. */
    public void replaceValue(int col, String from, Object to) {
        // Cells are compared through their String.valueOf text: "0" matches Integer 0 but not a
        // BigDecimal 0.00, and "null" matches null cells. The replacement is stored as given.
        for (int r = 0; r < rows.size(); r++)
            if (from.equals(String.valueOf((Object) getValue(r, col))))
                setValue(r, col, to);
    }
    public void replaceValues(int col, String from, String to) { replaceValue(col, from, to); }
    public void replaceInColumn(int col, String from, String to) { replaceValue(col, from, to); }
    public void reemplazarEnColumna(int col, String from, String to) { replaceValue(col, from, to); }
    public void reemplazarValor(int col, String from, String to) { replaceValue(col, from, to); }
    public void mapValue(int col, String from, String to) { replaceValue(col, from, to); }
    public void setEmptyValue(int col, String from, String to) { replaceValue(col, from, to); }
    public void setDefault(int col, String from, String to) { replaceValue(col, from, to); }
    public void setFormat(int col, String from, String to) { replaceValue(col, from, to); }
    public void setLabel(int col, String from, String to) { replaceValue(col, from, to); }
    public void fillColumn(int col, String from, String to) { replaceValue(col, from, to); }
    public void setFooter(int col, String from, String to) { replaceValue(col, from, to); }
    public void addFooter(int col, String from, String to) { replaceValue(col, from, to); }

    /** Writes the yyyymmdd date at row, col as the text of the date. */
    public void formatDate(int row, int col) {
        // The cell is replaced by the text from DateValue.format, so later reads of that cell get
        // text.
        if (getValue(row, col) != null)
            setValue(row, col, getDate(row, col).format());
    }

    /** Rounds every number of col to decimals places. */
    public void roundColumn(int col, int decimals) {
        // Each non-null cell is read through toDecimal and stored back as a BigDecimal of that
        // scale: with HALF_UP, 2.345 at 2 places gives 2.35 and 2.344 gives 2.34. Null cells stay
        // null.
        for (int r = 0; r < rows.size(); r++)
            if (getValue(r, col) != null)
                setValue(r, col, getDecimal(r, col).setScale(decimals, RoundingMode.HALF_UP));
    }

    /** col target = 100 * col num / col den, rounded; empty where den is zero. */
    public void computePercentColumn(int target, int num, int den, int decimals) {
        // Each row is worked out on its own; both cells pass through toDecimal, so nulls count as
        // zero, and a zero denominator leaves null rather than dividing.
        for (int r = 0; r < rows.size(); r++)
            setValue(r, target, percent(getDecimal(r, num), getDecimal(r, den), decimals));
    }
    public void computeRatioColumn(int target, int num, int den, int decimals) {
        computePercentColumn(target, num, den, decimals);
    }
    public void setPercentColumn(int target, int num, int den, int decimals) {
        computePercentColumn(target, num, den, decimals);
    }
    public void setFormula(int target, int num, int den, int decimals) {
        computePercentColumn(target, num, den, decimals);
    }

    /** col target = 100 * col num / the sum of the columns dens, rounded. */
    public void setPercentOfSumColumn(int target, int num, int[] dens, int decimals) {
        // The denominator is the sum of the listed columns in that row: a numerator of 15 over
        // columns holding 30 and 20 is divided by 50. A sum of zero leaves null.
        for (int r = 0; r < rows.size(); r++) {
            BigDecimal d = BigDecimal.ZERO;
            for (int c : dens)
                d = d.add(getDecimal(r, c));
            setValue(r, target, percent(getDecimal(r, num), d, decimals));
        }
    }
    public void setFormula(int target, int num, int[] dens, int decimals) {
        setPercentOfSumColumn(target, num, dens, decimals);
    }

    private static BigDecimal percent(BigDecimal num, BigDecimal den, int decimals) {
        // Util.percentShare is reached only with a denominator other than zero.
        return den.signum() == 0 ? null : Util.percentShare(num, den, decimals);
    }

    // ------------------------------------------------------------------ sums

    public long sumColumn(int col) {
        // Each cell is cut to a whole number by toLong before it is added: 1.6 and 1.6 sum to 2,
        // not 3, and null cells add 0.
        long s = 0;
        for (int r = 0; r < rows.size(); r++)
            s += getLong(r, col);
        return s;
    }
    public long sumLong(int col) { return sumColumn(col); }
    public long sumColumnLong(int col) { return sumColumn(col); }
    public long sumColumnAsLong(int col) { return sumColumn(col); }
    public long sumLongColumn(int col) { return sumColumn(col); }
    public long sumaColumna(int col) { return sumColumn(col); }
    public long columnSum(int col) { return sumColumn(col); }
    public long getColumnSum(int col) { return sumColumn(col); }
    public long columnTotal(int col) { return sumColumn(col); }
    public long getColumnTotal(int col) { return sumColumn(col); }
    public long totalColumn(int col) { return sumColumn(col); }
    public long total(int col) { return sumColumn(col); }
    public long sum(int col) { return sumColumn(col); }

    /**
     * Exact and unrounded: 1.5 and 2.25 sum to 3.75, and null cells add zero.
     */
    public BigDecimal sumDecimal(int col) {
        BigDecimal s = BigDecimal.ZERO;
        for (int r = 0; r < rows.size(); r++)
            s = s.add(getDecimal(r, col));
        return s;
    }
    public BigDecimal sumDecimalColumn(int col) { return sumDecimal(col); }
    public BigDecimal sumColumnDecimal(int col) { return sumDecimal(col); }
    public BigDecimal columnTotalDecimal(int col) { return sumDecimal(col); }
    public BigDecimal sumarColumna(int col) { return sumDecimal(col); }
    public BigDecimal getTotalValue(int col) { return sumDecimal(col); }

    /** The sum of col written with thousands separators. */
    public String formatColumnTotal(int col) {
        // String.format groups with the default locale's separator; where that is a comma, 1500000
        // becomes 1,500,000 and then 1.500.000.
        return String.format("%,d", sumColumn(col)).replace(',', '.');
    }

    /** Sum over the rows of col a times col b. */
    public BigDecimal sumProducts(int a, int b) {
        // A null factor counts as zero, so such a row adds nothing.
        BigDecimal s = BigDecimal.ZERO;
        for (int r = 0; r < rows.size(); r++)
            s = s.add(getDecimal(r, a).multiply(getDecimal(r, b)));
        return s;
    }

    /** Average of col over the rows, rounded; zero with no rows. */
    public BigDecimal averageColumn(int col, int decimals) {
        // Example: three rows summing to 10 at 2 decimals give 3.33; every row counts in the
        // divisor, and null cells count as zero.
        if (rows.isEmpty())
            return BigDecimal.ZERO;
        return sumDecimal(col).divide(BigDecimal.valueOf(rows.size()), decimals, RoundingMode.HALF_UP);
    }
    public BigDecimal columnAverage(int col, int decimals) { return averageColumn(col, decimals); }

    /** Average of col value weighted by col weight, rounded; zero when the weights add to zero. */
    public BigDecimal weightedAverage(int value, int weight, int decimals) {
        // Example: values 10 and 20 with weights 1 and 3 give (10 + 60) / 4 = 17.50 at 2 decimals.
        BigDecimal w = sumDecimal(weight);
        if (w.signum() == 0)
            return BigDecimal.ZERO;
        return sumProducts(value, weight).divide(w, decimals, RoundingMode.HALF_UP);
    }

    // ------------------------------------------------------------------ sorting

    /** Sorts the rows, with their hidden values, by col; nulls first. */
    public void sortBy(int col, boolean ascending) {
        // The rows are sorted through an array of indexes so that the same order can then be
        // applied to every hidden vector. Arrays.sort on objects is stable, so rows with equal
        // keys keep their order. Descending negates the comparison, which puts nulls last.
        Integer[] idx = new Integer[rows.size()];
        for (int i = 0; i < idx.length; i++)
            idx[i] = i;
        java.util.Arrays.sort(idx, (a, b) -> {
            int c = compare(getValue(a, col), getValue(b, col));
            return ascending ? c : -c;
        });
        Vector<Vector<Object>> sorted = new Vector<>();
        for (Integer i : idx)
            sorted.add(rows.get(i));
        rows = sorted;
        for (Map.Entry<String, Vector<Object>> e : hidden.entrySet()) {
            Vector<Object> h = new Vector<>();
            for (Integer i : idx)
                h.add(e.getValue().get(i));
            e.setValue(h);
        }
    }
    public void sort(int col, boolean ascending) { sortBy(col, ascending); }
    public void sortByColumn(int col, boolean ascending) { sortBy(col, ascending); }
    public void ordenarPor(int col, boolean ascending) { sortBy(col, ascending); }
    public void sortBy(String name, boolean ascending) { sortBy(getColumnIndex(name), ascending); }
    /** Sorts by col, ascending, first keeping a copy of col as the hidden column name. */
    public void sortBy(int col, String name) { copyToHidden(col, name); sortBy(col, true); }
    public void sort(String name, boolean ascending) { sortBy(name, ascending); }
    public void ordenar(String name, boolean ascending) { sortBy(name, ascending); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        // A null sorts below every value, and two nulls are equal.
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        // Numbers compare by value across types, so Integer 2 sorts before Long 10 and equals
        // 2.00.
        if (a instanceof Number && b instanceof Number)
            return toDecimal(a).compareTo(toDecimal(b));
        if (a instanceof String && b instanceof String)
            return ((String) a).compareToIgnoreCase((String) b);
        // Other Comparables of the same class use their own order. Mixed types fall back to their
        // text, where "10" sorts before 9.
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    // ------------------------------------------------------------------ title, header lines, totals

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void addSubtitle(String s) { subtitles.add(s); }
    /**
     * Replaces every earlier subtitle with this one.
     */
    public void setSubtitle(String s) { subtitles.clear(); subtitles.add(s); }
    public void addNote(String s) { notes.add(s); }
    public void addSection(String s) { addSubtitle(s); }

    /** The date the report is made on: today. */
    public DateValue reportDate() { return new DateValue(); }

    /** A label and value shown above the rows. */
    public void addHeader(String label, Object value) { headerInfo.add(new Object[] {label, value}); }
    /**
     * Every name here appends one label and value pair in order; duplicate labels are allowed, and
     * getInfo returns the first.
     */
    public void addFilter(String label, Object value) { addHeader(label, value); }
    public void addFiltro(String label, Object value) { addHeader(label, value); }
    public void addFilterInfo(String label, Object value) { addHeader(label, value); }
    public void addCriterion(String label, Object value) { addHeader(label, value); }
    public void addParam(String label, Object value) { addHeader(label, value); }
    public void addParameter(String label, Object value) { addHeader(label, value); }
    public void addLongParam(String label, long value) { addHeader(label, value); }
    public void addInfo(String label, Object value) { addHeader(label, value); }
    public void addInfoValue(String label, Object value) { addHeader(label, value); }
    public void addAmountInfo(String label, long value) { addHeader(label, value); }
    public void addNumericInfo(String label, Object value) { addHeader(label, value); }
    public void addCount(String label, int value) { addHeader(label, value); }
    public void addHeaderInfo(String label, Object value) { addHeader(label, value); }
    public void addHeaderLine(String label, Object value) { addHeader(label, value); }
    public void addHeaderValue(String label, Object value) { addHeader(label, value); }
    public void addHeaderAmount(String label, long value) { addHeader(label, value); }
    public void addHeaderCount(String label, int value) { addHeader(label, value); }
    public void addKeyValue(String label, Object value) { addHeader(label, value); }
    public void addCaption(String label, Object value) { addHeader(label, value); }
    public void addCountInfo(String label, long value) { addHeader(label, value); }
    public void addInfoCount(String label, int value) { addHeader(label, value); }
    public void addCriterionNumber(String label, int value) { addHeader(label, value); }
    public void agregarCantidad(String label, int value) { addHeader(label, value); }
    public void agregarDato(String label, Object value) { addHeader(label, value); }
    public void agregarEncabezado(String label, Object value) { addHeader(label, value); }
    public void agregarEncabezadoEntero(String label, int value) { addHeader(label, value); }
    public void agregarFiltro(String label, Object value) { addHeader(label, value); }
    public void agregarInfo(String label, Object value) { addHeader(label, value); }
    public void agregarParametro(String label, Object value) { addHeader(label, value); }
    public void put(String label, Object value) { addHeader(label, value); }
    public void putEntry(String label, Object value) { addHeader(label, value); }

    /** The value of the first header line labelled label, as text, or null. */
    public String getInfo(String label) {
        for (Object[] l : headerInfo)
            if (label.equals(l[0]))
                return l[1] == null ? null : l[1].toString();
        return null;
    }

    /**
     * The live list; setHeaderInfo puts the given list itself in its place.
     */
    public Vector<Object[]> getHeaderInfo() { return headerInfo; }
    public void setHeaderInfo(Vector<Object[]> info) { headerInfo = info; }
    public Vector<Object[]> getFilters() { return getHeaderInfo(); }
    public void setFilters(Vector<Object[]> info) { setHeaderInfo(info); }

    /** The totals shown below the rows: a table of label and value. */
    public DataTable getSummary() {
        // Made on the first call: two columns with empty titles, holding a label and a value per
        // row.
        if (summary == null)
            summary = new DataTable(new String[] {"", ""});
        return summary;
    }
    public DataTable obtenerResumen() { return getSummary(); }
    public DataTable totalsRow() { return getSummary(); }
    public void setTotalsTable(DataTable t) { summary = t; }

    /**
     * Summary rows are ordinary two-cell rows, copied in by addRow.
     */
    public void addTotal(String label, Object value) { getSummary().addRow(label, value); }
    public void addSummary(String label, Object value) { addTotal(label, value); }
    public void addDecimalTotal(String label, BigDecimal value) { addTotal(label, value); }
    public void addLongTotal(String label, long value) { addTotal(label, value); }
    public void addAmountTotal(String label, BigDecimal value) { addTotal(label, value); }
    public void addTotalRow(String label, BigDecimal value) { addTotal(label, value); }
    public void addTotalValue(String label, Object value) { addTotal(label, value); }
    public void addResumen(String label, Object value) { addTotal(label, value); }
    public void addSummaryLine(String label, Object value) { addTotal(label, value); }
    public void addSummaryAmount(String label, long value) { addTotal(label, value); }
    public void addDecimalSummary(String label, BigDecimal value) { addTotal(label, value); }
    public void addLongSummary(String label, long value) { addTotal(label, value); }
    public void agregarTotal(String label, Object value) { addTotal(label, value); }
    public void agregarLinea(String label, Object value) { addTotal(label, value); }
    public void addFooter(String label, Object value) { addTotal(label, value); }
    public void putValue(String label, long value) { addTotal(label, value); }

    /** The value of the first total labelled label, as a number; zero when there is none. */
    public long totalByName(String label) {
        // Calling this creates the summary if none exists. The value passes through toLong, so a
        // total of 7.50 reads as 7, and labels are compared exactly.
        DataTable s = getSummary();
        for (int r = 0; r < s.getRowCount(); r++)
            if (label.equals(s.getValue(r, 0)))
                return s.getLong(r, 1);
        return 0;
    }

    /** Adds the sum of col as a total, shown with format. */
    public void addTotal(String label, int format, int col) { addTotal(label, sumDecimal(col)); }
    /**
     * The sum is taken at the moment of the call, from the rows present then; rows added later do
     * not change the total.
     */
    public void addSumRow(String label, int format, int col) { addTotal(label, format, col); }
    public void addSumTotal(String label, int format, int col) { addTotal(label, format, col); }
    public void addColumnTotal(String label, int format, int col) { addTotal(label, format, col); }
    public void addTotalRow(String label, int format, int col) { addTotal(label, format, col); }

    /** Adds the sum over the rows of col times col part / col whole as a total. */
    public void addTotal(String label, int format, int col, int part, int whole) {
        // Each row adds col times part divided by whole, rounded HALF_UP to two places before the
        // sum, and rows whose whole is zero are skipped. Example: 10 × 3 / 4 adds 7.50.
        BigDecimal s = BigDecimal.ZERO;
        for (int r = 0; r < rows.size(); r++) {
            BigDecimal w = getDecimal(r, whole);
            if (w.signum() != 0)
                s = s.add(getDecimal(r, col).multiply(getDecimal(r, part)).divide(w, 2, RoundingMode.HALF_UP));
        }
        addTotal(label, s);
    }
    public void addFilteredColumnTotal(String label, int format, int col, int part, int whole) {
        addTotal(label, format, col, part, whole);
    }

    /** Tables shown below this one. */
    public void addSubTable(DataTable t) { subTables.add(t); }
    public void attachTable(DataTable t) { addSubTable(t); }
    public void addSummary(DataTable t) { addSubTable(t); }
    public Vector<DataTable> getSubTables() { return subTables; }

    // ------------------------------------------------------------------ presentation of columns

    private void attr(int col, String key, Object value) { columnAttrs.get(col).put(key, value); }
    /**
     * Both attr forms write into the column's settings map and replace any earlier value for the
     * key; a col with no map, such as the -1 from a failed name lookup, throws.
     */
    private void attr(int[] cols, String key, Object value) {
        for (int c : cols)
            attr(c, key, value);
    }

    /** A presentation setting of col, or null. */
    public Object getColumnAttribute(int col, String key) { return columnAttrs.get(col).get(key); }

    /**
     * Only the "hidden" setting changes; the column and its cells stay, and saveAs leaves the
     * column out.
     */
    public void setHidden(int col, boolean on) { attr(col, "hidden", on); }
    public void setHidden(String name, boolean on) { setHidden(getColumnIndex(name), on); }
    /** Shows the text of col in upper case when printed. */
    public void setUppercase(int col, boolean on) { attr(col, "uppercase", on); }

    /**
     * Makes the visible columns fit a printed width: the columns named in fill share what the
     * others leave free once they take the width of their longest text.
     */
    public void fitColumns(Vector<String> fill, int width) {
        // Every current column gets a "fill" setting, true when its title is in fill; columns
        // added later have none.
        for (int c = 0; c < columns.size(); c++)
            attr(c, "fill", fill.contains(columns.get(c)));
        fitWidth = width;
    }
    public int getFitWidth() { return fitWidth; }
    public void setColumnHidden(int col, boolean on) { setHidden(col, on); }
    public void setColumnHiddenAt(int col, boolean on) { setHidden(col, on); }
    public void setHiddenColumn(int col, boolean on) { setHidden(col, on); }
    public void setColumnaOculta(int col, boolean on) { setHidden(col, on); }
    public void hideColumn(int col, boolean on) { setHidden(col, on); }
    public void hideColumn(int col) { setHidden(col, true); }
    public void setColumnVisible(int col, boolean on) { setHidden(col, !on); }
    public void hideColumns(int[] cols) { attr(cols, "hidden", true); }
    public void setHiddenColumns(int[] cols) { hideColumns(cols); }
    public void setColumnHidden(String name, boolean on) { setHidden(name, on); }
    public void setHiddenByName(String name, boolean on) { setHidden(name, on); }
    public void setColumnVisible(String name, boolean on) { setHidden(name, !on); }

    /**
     * The int format and the text pattern are kept under different keys, so a column may carry
     * both.
     */
    public void setColumnFormat(int col, int format) { attr(col, "format", format); }
    public void setFormat(int col, int format) { setColumnFormat(col, format); }
    public void setColumnType(int col, int format) { setColumnFormat(col, format); }
    public void asignarFormatoColumna(int col, int format) { setColumnFormat(col, format); }
    public void configureColumn(int col, int format) { setColumnFormat(col, format); }
    public void setColumnFormat(String name, int format) { setColumnFormat(getColumnIndex(name), format); }
    public void setColumnFormat(int col, String pattern) { attr(col, "pattern", pattern); }
    public void setColumnType(int col, String pattern) { setColumnFormat(col, pattern); }
    /**
     * Prefix and suffix are stored together as a two-element array.
     */
    public void setColumnFormat(int col, String prefix, String suffix) { attr(col, "affixes", new String[] {prefix, suffix}); }

    /**
     * All of these store FORMAT_NUMBER, setDecimalColumns included.
     */
    public void setNumericColumns(int[] cols) { attr(cols, "format", FORMAT_NUMBER); }
    public void setNumberColumns(int[] cols) { setNumericColumns(cols); }
    public void setPlainNumberColumns(int[] cols) { setNumericColumns(cols); }
    public void setDecimalColumns(int[] cols) { setNumericColumns(cols); }
    public void formatAsNumber(int[] cols) { setNumericColumns(cols); }
    public void formatColumns(int[] cols) { setNumericColumns(cols); }
    public void markColumns(int[] cols) { setNumericColumns(cols); }
    public void marcarColumnasNumericas(int[] cols) { setNumericColumns(cols); }
    public void setColumnasNumericas(int[] cols) { setNumericColumns(cols); }
    public void setColumnasFormato(int[] cols) { setNumericColumns(cols); }
    public void setNumericColumn(int col) { setNumericColumns(new int[] {col}); }
    public void formatNumericColumn(int col) { setNumericColumn(col); }

    /**
     * These store FORMAT_MONEY; setCurrencyColumn with false leaves the column as it was rather
     * than clearing its format.
     */
    public void setAmountColumns(int[] cols) { attr(cols, "format", FORMAT_MONEY); }
    public void setMoneyColumns(int[] cols) { setAmountColumns(cols); }
    public void setCurrencyColumns(int[] cols) { setAmountColumns(cols); }
    public void formatAmounts(int[] cols) { setAmountColumns(cols); }
    public void setAmountColumn(int col) { setAmountColumns(new int[] {col}); }
    public void setMoneyColumn(int col) { setAmountColumn(col); }
    public void formatearMonto(int col) { setAmountColumn(col); }
    public void setCurrencyColumn(int col, boolean on) { if (on) setAmountColumn(col); }

    public void setPercentColumns(int[] cols) { attr(cols, "percent", true); }
    public void setPercentFormat(int col, int decimals) {
        setPercentColumns(new int[] {col});
        setDecimals(col, decimals);
    }

    public void setDecimals(int col, int decimals) { attr(col, "decimals", decimals); }
    public void setColumnDecimals(int col, int decimals) { setDecimals(col, decimals); }
    public void setDecimalFormat(int col, int decimals) { setDecimals(col, decimals); }
    public void setDecimalScale(int col, int decimals) { setDecimals(col, decimals); }
    public void setColumnScale(int col, int decimals) { setDecimals(col, decimals); }
    public void setFormulaDecimals(int col, int decimals) { setDecimals(col, decimals); }
    public void fijarDecimales(int col, int decimals) { setDecimals(col, decimals); }
    /**
     * Kept apart from "decimals", so the total may show a different number of places than the
     * cells.
     */
    public void setTotalDecimals(int col, int decimals) { attr(col, "totalDecimals", decimals); }

    public void setAlignment(int col, int align) { attr(col, "align", align); }
    public void setAlign(String name, int align) { setAlignment(getColumnIndex(name), align); }
    /**
     * The i-th alignment goes to column i; columns past the array keep theirs.
     */
    public void setAlignments(int[] aligns) {
        for (int c = 0; c < aligns.length; c++)
            setAlignment(c, aligns[c]);
    }
    public void alignRight(int[] cols) { attr(cols, "align", RIGHT); }
    /** Aligns to the right the columns from first to last of t. */
    public static void alignColumns(DataTable t, int first, int last) {
        // Both first and last are included.
        for (int c = first; c <= last; c++)
            t.attr(c, "align", RIGHT);
    }
    public void setRightAligned(int[] cols) { alignRight(cols); }
    public void setRightAlignedColumns(int[] cols) { alignRight(cols); }
    public void setAlignedColumns(int[] cols) { alignRight(cols); }
    public void setRightAligned(int col) { alignRight(new int[] {col}); }

    /** Columns summed into the totals line. */
    public void setSumColumns(int[] cols) { attr(cols, "sum", true); }
    public void setTotalColumns(int[] cols) { setSumColumns(cols); }
    public void setSubtotalColumns(int[] cols) { setSumColumns(cols); }
    public void setColumnasSuma(int[] cols) { setSumColumns(cols); }
    public void setColumnasSumables(int[] cols) { setSumColumns(cols); }
    public void setTotalColumn(int col) { setSumColumns(new int[] {col}); }
    public void setSummaryColumn(int col) { setTotalColumn(col); }
    /**
     * Unlike setSumColumns, this can also turn the setting off.
     */
    public void setColumnaSumable(int col, boolean on) { attr(col, "sum", on); }

    public void setColumnStyle(int style, int[] cols) { attr(cols, "style", style); }
    public void setEmphasizedColumns(int[] cols) { setColumnStyle(ColumnStyle.EMPHASIS, cols); }
    public void highlightColumns(int[] cols) { setEmphasizedColumns(cols); }
    public void markNegative(int[] cols) { attr(cols, "negative", true); }
    public void setNoRepeatColumns(int[] cols) { attr(cols, "noRepeat", true); }
    public void setShowFull(int col, boolean on) { attr(col, "showFull", on); }
    public void setHeaderMerged(int col, boolean on) { attr(col, "headerMerged", on); }
    public void setWrap(int col, boolean on) { attr(col, "wrap", on); }
    public void setOptional(int col, boolean on) { attr(col, "optional", on); }
    public void setLookupOnly(int col, boolean on) { attr(col, "lookupOnly", on); }
    public void setZeroRowsShown(int col, boolean on) { attr(col, "zeroRowsShown", on); }
    public void setColumnFlag(int col, boolean on) { attr(col, "flag", on); }
    public void setColumnFlag(String name, boolean on) { setColumnFlag(getColumnIndex(name), on); }
    public void setColumnAttribute(int col, Object value) { attr(col, "attribute", value); }
    public void setColumnWidth(String name, int width) { attr(getColumnIndex(name), "width", width); }
    public void setWidths(int[] widths) {
        for (int c = 0; c < widths.length; c++)
            attr(c, "width", widths[c]);
    }
    /**
     * The sort column is a table-wide option, not a column setting.
     */
    public void setSortColumn(int col) { options.put("sortColumn", col); }
    public void setOption(String name, boolean on) { options.put(name, on); }

    /**
     * Column col shows field ("Table.column") of the row whose id is in the hidden column key;
     * the two flags are kept for the client.
     */
    public void setLink(int col, String field, String key, boolean flag1, boolean flag2) {
        // All four values are stored together as one array; the shorter forms pass false for the
        // flags they lack.
        attr(col, "link", new Object[] {field, key, flag1, flag2});
    }
    public void setLink(int col, String field, String key, boolean flag1) { setLink(col, field, key, flag1, false); }
    public void setLink(int col, String field, String key) { setLink(col, field, key, false, false); }
    public void setLinkColumn(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void setLinkColumn(int col, String field, String key) { setLink(col, field, key); }
    /**
     * With only a key, setLinkColumn moves col into the hidden column key instead of storing a
     * link.
     */
    public void setLinkColumn(int col, String key) { moveToHidden(col, key); }
    public void setLinkWithOptions(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void setLinkedColumn(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void setColumnLink(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void setColumnLink(int col, String field, String key) { setLink(col, field, key); }
    public void setKeyLink(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void setEntityLink(int col, String field, String key) { setLink(col, field, key); }
    public void setLookup(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void setLookup(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void setLookup(int col, String field, String key) { setLink(col, field, key); }
    public void setLookupColumn(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void setLookupColumn(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void setLookupColumn(int col, String field, String key) { setLink(col, field, key); }
    public void setLookupLink(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void setColumnLookup(int col, String field, String key) { setLink(col, field, key); }
    public void setColumnField(int col, String field, String key) { setLink(col, field, key); }
    public void setColumnSource(int col, String field, String key) { setLink(col, field, key); }
    public void setColumn(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void setColumn(int col, String field, String key) { setLink(col, field, key); }
    public void setReferencia(int col, String field, String key) { setLink(col, field, key); }
    public void agregarEnlace(int col, String field, String key) { setLink(col, field, key); }
    public void addLookup(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void addLookup(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void addLookup(int col, String field, String key) { setLink(col, field, key); }
    public void lookupColumn(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void lookupColumn(int col, String field, String key) { setLink(col, field, key); }
    public void linkColumn(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void linkColumn(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void linkColumn(int col, String field, String key) { setLink(col, field, key); }
    public void linkColumnWithFlags(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void linkColumnWithOption(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void linkColumnWithOptions(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void linkKeyColumn(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void linkLookupColumn(int col, String field, String key, boolean f1, boolean f2) { setLink(col, field, key, f1, f2); }
    public void bindColumn(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void bindColumn(int col, String field, String key) { setLink(col, field, key); }
    public void bindColumnToField(int col, String field, String key) { setLink(col, field, key); }
    public void bindKeyColumn(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }
    public void bindUniqueColumn(int col, String field, String key, boolean f1) { setLink(col, field, key, f1); }

    // ------------------------------------------------------------------ tables built from two columns

    /**
     * Joins a percent discount (col pct) and an amount discount (col pct + 1) into col pct: the
     * percent with a % sign where there is one, else the amount. Column pct + 1 goes; col total
     * is not touched.
     */
    public static void mergeColumns(DataTable t, int pct, int total) {
        // Example: a percent of 10.50 becomes the text "10.5%", and a zero percent takes the cell
        // of column pct + 1 as it is, so the merged column holds text and other values side by
        // side.
        for (int r = 0; r < t.getRowCount(); r++) {
            BigDecimal p = t.getDecimal(r, pct);
            if (p.signum() != 0)
                t.setValue(r, pct, p.stripTrailingZeros().toPlainString() + "%");
            else
                t.setValue(r, pct, t.getValue(r, pct + 1));
        }
        // Removing pct + 1 shifts every later column left by one.
        t.removeColumn(pct + 1);
    }
    public static void combineColumns(DataTable t, int pct, int total) { mergeColumns(t, pct, total); }
    public static void mergeDiscountColumns(DataTable t, int pct, int total) { mergeColumns(t, pct, total); }
    public static void computeRowTotals(DataTable t, int pct, int total) { mergeColumns(t, pct, total); }

    /** Puts in column target of each row the sum of its columns from..to. */
    public void mergeColumns(int from, int to, int target) {
        // from and to are both included, each cell passes through toLong, and the target gets a
        // Long. Example: cells 1, 2 and 3 in columns 2 to 4 give 6. If target lies inside the
        // range, its old value is counted.
        for (int r = 0; r < getRowCount(); r++) {
            long sum = 0;
            for (int c = from; c <= to; c++)
                sum += getLong(r, c);
            setValue(r, target, sum);
        }
    }

    /** Joins the text of column second onto column first, with the separator between; column second goes. */
    public void mergeColumns(int first, int second, String separator) {
        // Null cells count as empty text: "A", " - " and "B" give "A - B", and a null second cell
        // gives "A - ".
        for (int r = 0; r < getRowCount(); r++)
            setValue(r, first, java.util.Objects.toString(getValue(r, first), "") + separator + java.util.Objects.toString(getValue(r, second), ""));
        // Columns after second shift left by one.
        removeColumn(second);
    }

    // ------------------------------------------------------------------ transfer

    /** Ready to be sent: nothing to do, every value is serializable. */
    public void prepare() {
    }
    public void prepareForTransfer() { prepare(); }
    public void load() { prepare(); }

    /** Writes the title, the titles of the shown columns and the rows, tab separated. */
    public void saveAs(String path) throws java.io.IOException {
        // Written as UTF-8; an existing file at path is replaced.
        try (java.io.PrintWriter w = new java.io.PrintWriter(path, "UTF-8")) {
            w.println(title);
            StringBuilder b = new StringBuilder();
            // A column counts as hidden only when its setting is Boolean.TRUE, and hidden key
            // columns are never written. Every title and value is followed by a tab, the last one
            // included.
            for (int c = 0; c < columns.size(); c++)
                if (!Boolean.TRUE.equals(getColumnAttribute(c, "hidden")))
                    b.append(columns.get(c)).append('\t');
            w.println(b);
            for (int r = 0; r < rows.size(); r++) {
                b.setLength(0);
                for (int c = 0; c < columns.size(); c++)
                    if (!Boolean.TRUE.equals(getColumnAttribute(c, "hidden")))
                    {
                        Object v = getValue(r, c);
                        // Null cells are written as empty text, other values through their
                        // toString.
                        b.append(v == null ? "" : v).append('\t');
                    }
                w.println(b);
            }
        }
    }

    // ------------------------------------------------------------------ conversions

    private static boolean same(Object a, Object b) {
        // BigDecimal.equals tells 2 from 2.00, while compareTo treats them as equal; numbers of
        // different types are compared by value as well.
        if (a instanceof Number && b instanceof Number)
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Casts toLong's result, so values outside the int range wrap around.
     */
    static int toInt(Object v) { return (int) toLong(v); }

    static long toLong(Object v) {
        if (v == null)
            return 0;
        // Number.longValue drops any fraction: 2.9 reads as 2, and -2.9 as -2.
        if (v instanceof Number)
            return ((Number) v).longValue();
        if (v instanceof Boolean)
            return (Boolean) v ? 1 : 0;
        String s = v.toString().trim();
        // Text is parsed as a decimal and then cut to a whole number, so "12.9" gives 12 and blank
        // text gives 0; text that is not a number throws NumberFormatException.
        return s.isEmpty() ? 0 : new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null)
            return BigDecimal.ZERO;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        // BigDecimal.valueOf(double) goes through the double's shortest text, so 0.1 stays 0.1
        // rather than its long binary expansion.
        if (v instanceof Double || v instanceof Float)
            return BigDecimal.valueOf(((Number) v).doubleValue());
        // Other Number types are read through longValue, so any fraction they hold is dropped.
        if (v instanceof Number)
            return BigDecimal.valueOf(((Number) v).longValue());
        String s = v.toString().trim();
        // Blank text is zero; other text must parse as a BigDecimal, or NumberFormatException is
        // thrown.
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
